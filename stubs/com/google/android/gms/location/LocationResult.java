// Stand-in for Play Services' LocationResult (shrunk field b: the fixes, oldest first).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    public final List<Location> b;

    public LocationResult(List<Location> locations) {
        this.b = locations;
    }
}
