// Stand-in for Play Services' Task: a finished result whose listeners run later on the creating thread's Looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ToVoidContinuation;

public final class Task<T> {
    private final boolean success;
    private final T result;
    private final Handler handler;

    public Task(boolean success, T result) {
        this.success = success;
        this.result = result;
        final Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Whether the task succeeded. */
    public boolean isSuccessful() {
        return success;
    }

    /** The result. */
    public T getResult() {
        return result;
    }

    /** Adds a listener called with this task once it is complete. */
    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** Adds a listener called if the task succeeded. */
    public Task<T> addOnSuccessListener(final OnSuccessListener<T> listener) {
        if (success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
        return this;
    }

    /** Continues with a task of no result and the same outcome. */
    public Task<Void> continueWith(ToVoidContinuation continuation) {
        return new Task<>(success, null);
    }
}
