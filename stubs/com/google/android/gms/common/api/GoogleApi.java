// Stand-in for Play Services' GoogleApi: the part LocationTracker calls on it.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey;
import com.google.android.gms.tasks.Task;

public abstract class GoogleApi {
    /** Unregisters the listener of the key; the result tells whether it was registered. */
    public abstract Task<Boolean> doUnregisterEventListener(ListenerKey key);
}
