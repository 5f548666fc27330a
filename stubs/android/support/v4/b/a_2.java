// Stand-in for the support library's ContextCompat.getDrawable (shrunk class a_2).
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {
    private a_2() {
    }

    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
