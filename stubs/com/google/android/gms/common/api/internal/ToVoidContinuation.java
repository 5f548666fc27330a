// Stand-in for Play Services' Continuation that turns a task into one of no result; Task.continueWith does the work.
package com.google.android.gms.common.api.internal;

public final class ToVoidContinuation {
}
