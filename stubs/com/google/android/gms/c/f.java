// Stand-in for Play Services' Task (shrunk name f): a finished result whose listeners run later on the creating thread's Looper.
package com.google.android.gms.c;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ap;

public final class f<T> {
    private final boolean success;
    private final T result;
    private final Handler handler;

    public f(boolean success, T result) {
        this.success = success;
        this.result = result;
        final Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Whether the task succeeded. */
    public boolean a() {
        return success;
    }

    /** The result. */
    public T b() {
        return result;
    }

    /** Adds a listener called with this task once it is complete. */
    public f<T> a(final b<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.a(f.this);
            }
        });
        return this;
    }

    /** Adds a listener called if the task succeeded. */
    public f<T> a(final d<T> listener) {
        if (success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.a();
                }
            });
        }
        return this;
    }

    /** Continues with a task of no result and the same outcome. */
    public f<Void> a(ap continuation) {
        return new f<>(success, null);
    }
}
