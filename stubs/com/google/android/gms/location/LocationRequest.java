// Stand-in for Play Services' LocationRequest (shrunk field names as LocationTracker sets them).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /** Priority; PRIORITY_HIGH_ACCURACY also asks the GPS provider. */
    public int a = 102;
    /** Update interval, ms. */
    public long b = 3600000L;
    /** Fastest update interval, ms. */
    public long c = 600000L;
    /** Whether the fastest interval was set explicitly. */
    public boolean d_3;

    /** The interval check of the setters; shrinking dropped its argument, so nothing is left to check. */
    public static void a() {
    }
}
