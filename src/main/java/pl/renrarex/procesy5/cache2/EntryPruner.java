/*
 * Keeps a process-wide two-level map from a key to per-table SortMap values, and prunes stale
 * entries when CapabilityCache calls it as a filter. The static initializer creates the single
 * instance and registers it through CapabilityCache.addListener, so registration happens when the
 * class is first initialized. put fills the map; matches removes the entries under the given key
 * whose table name is absent from the supplied table list, and then always returns false.
 */
package pl.renrarex.procesy5.cache2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableInfo;

public final class EntryPruner implements CapabilityCache.CapabilityFilter {
    private static EntryPruner instance;
    /**
     * The outer key is the key that matches receives; inner keys are compared with
     * TableInfo.fullName.
     */
    public final HashMap<String, HashMap<String, SortMap>> entries = new HashMap<>();

    static {
        CapabilityCache.addListener(null, getInstance());
    }

    public static EntryPruner getInstance() {
        if (instance == null) {
            instance = new EntryPruner();
        }
        return instance;
    }

    /** Stores the column map under the given keys; a null value removes the entry. */
    public final void put(String key, String fullName, SortMap map) {
        HashMap<String, SortMap> sorts = entries.get(key);
        if (sorts == null) entries.put(key, sorts = new HashMap<>());
        if (map == null) sorts.remove(fullName);
        else sorts.put(fullName, map);
    }

    @Override
    public final boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> capabilities, String key, ArrayList<TableInfo> tables, String message, int requestCode) {
        if (tables != null) {
            HashMap<String, SortMap> sorts = this.entries.get(key);
            if (sorts != null) {
                int tableCount = tables.size();
                int sortCount = sorts.size();
                String[] names = new String[sortCount];
                // The names are copied into an array first, so entries can be removed from the map
                // inside the loop without iterating its live key set.
                sorts.keySet().toArray(names);
                // Drop every entry whose table no longer appears in the list
                for (int i = 0; i < sortCount; i++) {
                    String name = names[i];
                    int index = -1;
                    do {
                        index++;
                        if (index >= tableCount) {
                            break;
                        }
                    } while (!TextUtils.equals(tables.get(index).fullName, name));
                    // index equals tableCount only when the scan ran past the end without a match,
                    // so an empty table list removes every entry for the key.
                    if (index == tableCount) {
                        sorts.remove(name);
                    }
                }
            }
        }
        return false;
    }
}
