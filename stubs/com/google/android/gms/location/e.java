// Stand-in for Play Services' LocationServices (shrunk name e).
package com.google.android.gms.location;

import android.content.Context;

public final class e {
    private e() {
    }

    /** The fused location client (here over the platform LocationManager). */
    public static b a(Context context) {
        return new b(context);
    }
}
