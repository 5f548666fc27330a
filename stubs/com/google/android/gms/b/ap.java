// Stand-in for Play Services' internal location request wrapper (shrunk name ap).
package com.google.android.gms.b;

import com.google.android.gms.location.LocationRequest;

public final class ap {
    public final LocationRequest request;

    private ap(LocationRequest request) {
        this.request = request;
    }

    public static ap a(LocationRequest request) {
        return new ap(request);
    }
}
