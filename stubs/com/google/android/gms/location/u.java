// Stand-in for Play Services' register call of location updates (shrunk name u).
package com.google.android.gms.location;

import com.google.android.gms.b.ap;
import com.google.android.gms.common.api.internal.y;

public final class u {
    final y holder;
    final ap request;

    public u(y holder, ap request, y listenerHolder) {
        this.holder = holder;
        this.request = request;
    }
}
