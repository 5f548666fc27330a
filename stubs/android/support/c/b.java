// Stand-in for the support library's MultiDexApplication (shrunk name b): with minSdk 21 the platform Application is enough.
package android.support.c;

import android.app.Application;

public class b extends Application {
}
