// Stand-in for Play Services' OnSuccessListener, called without the result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess();
}
