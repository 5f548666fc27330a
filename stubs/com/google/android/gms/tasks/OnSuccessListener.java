// Stand-in for Play Services' OnSuccessListener (the result argument was dropped by shrinking).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess();
}
