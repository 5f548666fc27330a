// Stand-in for Play Services' last-location read call.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;

public final class GetLastLocationCall {
    /** The newest last known fix of the enabled providers, or null. */
    Location newestLastKnownLocation(LocationManager manager) {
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
