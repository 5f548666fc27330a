// Stand-in for Play Services' LocationRequest (public fields, as LocationTracker sets them).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Priority; PRIORITY_HIGH_ACCURACY also asks the GPS provider. */
    public int priority = 102;
    /** Update interval, ms. */
    public long interval = 3600000L;
    /** Fastest update interval, ms. */
    public long fastestInterval = 600000L;
    /** Whether the fastest interval was set explicitly. */
    public boolean explicitFastestInterval;

    /** The interval check of the setters; called without the interval, it has nothing to check. */
    public static void checkInterval() {
    }
}
