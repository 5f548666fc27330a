/*
 * Application subclass that publishes itself in the static instance field and loads AppSettings on
 * creation. It also holds objects handed over by int id through putObject, and each object can be
 * taken back once through takeObject.
 */
package pl.renrarex.procesy5;

import android.support.multidex.MultiDexApplication;
import android.util.SparseArray;

import pl.renrarex.procesy5.settings.AppSettings;

public final class App extends MultiDexApplication {
    public static App instance;
    private final SparseArray<Object> objects = new SparseArray<>();

    /**
     * Removes the entry as it returns it, so a second call with the same id, or an id never
     * stored, gives null.
     */
    public final Object takeObject(int id) {
        Object o;
        int i = objects.indexOfKey(id);
        if (i >= 0) {
            o = objects.valueAt(i);
            objects.removeAt(i);
        } else {
            o = null;
        }
        return o;
    }

    public final void putObject(int id, Object object) {
        objects.put(id, object);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.load(this);
    }
}
