// Stand-in for Play Services' register call of location updates.
package com.google.android.gms.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.internal.LocationRequestInternal;

public final class RegisterLocationUpdatesMethod {
    final ListenerHolder holder;
    final LocationRequestInternal request;

    public RegisterLocationUpdatesMethod(ListenerHolder holder, LocationRequestInternal request, ListenerHolder listenerHolder) {
        this.holder = holder;
        this.request = request;
    }
}
