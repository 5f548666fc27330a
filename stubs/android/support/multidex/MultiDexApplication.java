// Stand-in for the support library's MultiDexApplication: with minSdk 21 the platform Application is enough.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
