// Stand-in for Play Services' ListenerHolder.ListenerKey (shrunk name aa): identifies a listener by instance and type.
package com.google.android.gms.common.api.internal;

public final class aa {
    private final Object listener;
    private final String type;

    public aa(Object listener, String type) {
        this.listener = listener;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof aa && ((aa) o).listener == listener && ((aa) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(listener) * 31 + type.hashCode();
    }
}
