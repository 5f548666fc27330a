// Stand-in for the support library's ContextCompat.checkSelfPermission (shrunk class a).
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public final class a {
    private a() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
