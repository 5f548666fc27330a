// Stand-in for Play Services' unregister call of location updates.
package com.google.android.gms.location;

import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;

public final class UnregisterLocationUpdatesMethod {
    final FusedLocationProviderClient client;
    final ListenerKey key;

    public UnregisterLocationUpdatesMethod(FusedLocationProviderClient client, ListenerKey key) {
        this.client = client;
        this.key = key;
    }
}
