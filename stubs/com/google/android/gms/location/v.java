// Stand-in for Play Services' unregister call of location updates (shrunk name v).
package com.google.android.gms.location;

import com.google.android.gms.common.api.internal.aa;

public final class v {
    final b client;
    final aa key;

    public v(b client, aa key) {
        this.client = client;
        this.key = key;
    }
}
