// Stand-in for Play Services' OnSuccessListener (shrunk name d; the result argument was dropped by shrinking).
package com.google.android.gms.c;

public interface d<T> {
    void a();
}
