// Stand-in for Play Services' last-location read call (shrunk name t).
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

public final class t {
    /** The newest last known fix of the enabled providers, or null. */
    Location a(LocationManager manager) {
        Location newest = null;
        for (final String provider : manager.getProviders(true)) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
