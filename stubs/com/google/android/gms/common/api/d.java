// Stand-in for Play Services' GoogleApi (shrunk name d): the part LocationTracker calls on it.
package com.google.android.gms.common.api;

import com.google.android.gms.c.f;
import com.google.android.gms.common.api.internal.aa;

public abstract class d {
    /** Unregisters the listener of the key; the result tells whether it was registered. */
    public abstract f<Boolean> a(aa key);
}
