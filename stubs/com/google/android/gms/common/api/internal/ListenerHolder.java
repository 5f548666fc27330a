// Stand-in for Play Services' ListenerHolder: a listener, the Looper it runs on, and its key.
package com.google.android.gms.common.api.internal;

import android.os.Looper;

public final class ListenerHolder {
    public final Looper looper;
    public final Object listener;
    public final ListenerKey listenerKey;

    public ListenerHolder(Looper looper, Object listener, String type) {
        this.looper = looper;
        this.listener = listener;
        this.listenerKey = new ListenerKey(listener, type);
    }

    // Identifies a listener by instance and type.
    public static final class ListenerKey {
        private final Object listener;
        private final String type;

        public ListenerKey(Object listener, String type) {
            this.listener = listener;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ListenerKey && ((ListenerKey) o).listener == listener && ((ListenerKey) o).type.equals(type);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener) * 31 + type.hashCode();
        }
    }
}
