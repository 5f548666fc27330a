// Stand-in for Play Services' ListenerHolder (shrunk name y): a listener, the Looper it runs on, and its key.
package com.google.android.gms.common.api.internal;

import android.os.Looper;

public final class y {
    public final Looper looper;
    public final Object listener;
    public final aa b;

    public y(Looper looper, Object listener, String type) {
        this.looper = looper;
        this.listener = listener;
        this.b = new aa(listener, type);
    }
}
