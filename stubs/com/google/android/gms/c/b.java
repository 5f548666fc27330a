// Stand-in for Play Services' OnCompleteListener (shrunk name b).
package com.google.android.gms.c;

public interface b<T> {
    void a(f<T> task);
}
