// Stand-in for Play Services' internal location request wrapper.
package com.google.android.gms.location.internal;

import com.google.android.gms.location.LocationRequest;

public final class LocationRequestInternal {
    public final LocationRequest request;

    private LocationRequestInternal(LocationRequest request) {
        this.request = request;
    }

    public static LocationRequestInternal create(LocationRequest request) {
        return new LocationRequestInternal(request);
    }
}
