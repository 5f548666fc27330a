/*
 * Keeps lists of page entries per id and brings each one up to date with the table lists that the
 * capability cache delivers. On first access, the shared instance registers itself with that
 * cache. Each callback merges the new tables into the list for that id. The merged list then goes
 * to the result listener, if one is set.
 */
package pl.renrarex.procesy5.filter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.model.TableInfo;

/**
 * Cache of page entries per id, refreshed from capability updates
 */
public final class ItemCache implements CapabilityCache.CapabilityFilter {

    /**
     * Maps an id to its list of page entries.
     */
    final HashMap<String, ArrayList<PageEntries.PageEntry>> cache = new HashMap<>(2);

    /**
     * Receives each merged list; if this is null, merges still run but nobody is notified.
     */
    ResultListener listener = null;

    private static ItemCache instance = null;

    /**
     * Singleton access
     *
     * @return the shared instance
     */
    public static ItemCache getInstance() {
        if (instance == null) {
            instance = new ItemCache();
            // Registration happens only on the call that creates the instance.
            CapabilityCache.addListener(null, instance);
        }
        return instance;
    }

    /**
     * Rebuilds selectItems in table order. An old entry whose layer full name equals a table's
     * full name is kept, with its layer swapped for that table. Any other table gets a new entry,
     * and unmatched old entries are dropped. Example: old [A, B] with tables [B, C] gives [B (same
     * object, new layer), C (new)].
     */
    private static void merge(ArrayList<PageEntries.PageEntry> selectItems, ArrayList<TableInfo> tables) {
        if (tables != null) // map selectItems with tables
        {
            int oldSize = selectItems.size();
            int newSize = tables.size();
            ArrayList<PageEntries.PageEntry> newSelectItems = new ArrayList<>(oldSize);

            // Pre-increment from -1 walks i through 0 to newSize-1.
            for (int i = -1, j; ++i < newSize; ) {
                boolean matched = false;
                TableInfo table = tables.get(i);
                String fullName = table.fullName;

                // A null or empty full name never matches, so such a table always gets a new
                // entry.
                if (!TextUtils.isEmpty(fullName))
                    for (j = 0; j < oldSize; j++) {
                        PageEntries.PageEntry old = selectItems.get(j);
                        if (fullName.equals(old.layer.fullName)) // updating info
                        {
                            old.layer = table;
                            newSelectItems.add(old);
                            // Removing the match stops a later table with the same full name from
                            // reusing it, and it shortens later scans.
                            selectItems.remove(j);
                            oldSize--;
                            matched = true;
                            break;
                        }
                    }
                if (!matched) {
                    newSelectItems.add(new PageEntries.PageEntry(table));
                }
            }
            // Refilling the same list object keeps existing references to it showing the merged
            // contents.
            selectItems.clear();
            selectItems.addAll(newSelectItems);
        } else {
            // Null tables empty the list.
            selectItems.clear();
        }
    }

    @Override
    public final boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> capabilities, String id, ArrayList<TableInfo> tables, String message, int requestCode) {
        ArrayList<PageEntries.PageEntry> cached = cache.get(id);
        // An unknown id starts from an empty list, so every table becomes a new entry.
        if (cached == null) {
            cached = new ArrayList<>();
        }
        merge(cached, tables);
        if (listener != null) {
            listener.onResult(id, cached);
        }
        // Always returns false, whatever the merge produced.
        return false;
    }

    /**
     * Callback for resulting Items array
     */
    interface ResultListener {
        void onResult(String id, ArrayList<PageEntries.PageEntry> result);
    }
}
