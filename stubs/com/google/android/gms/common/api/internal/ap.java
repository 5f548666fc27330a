// Stand-in for Play Services' Continuation that turns a task into one of no result (shrunk name ap); f.a(ap) does the work.
package com.google.android.gms.common.api.internal;

public final class ap {
}
