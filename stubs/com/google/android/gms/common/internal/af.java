// Stand-in for Play Services' Preconditions (shrunk name af).
package com.google.android.gms.common.internal;

import android.text.TextUtils;

public final class af {
    private af() {
    }

    /** checkNotNull */
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /** checkNotEmpty */
    public static String a(String text, Object message) {
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
        return text;
    }

    /** checkState */
    public static void a(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
