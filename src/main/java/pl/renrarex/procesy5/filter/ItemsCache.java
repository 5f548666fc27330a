/*
 * Keeps check lists in a process-wide map keyed by name and saves a list to app storage as one
 * "text|flag" line per entry. put and get share the static map, while save works only on the list
 * it is given.
 */
package pl.renrarex.procesy5.filter;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;

final class ItemsCache {

    private static final HashMap<String, ArrayList<CheckListAdapter.Entry>> cache = new HashMap<>(2);

    static ArrayList<CheckListAdapter.Entry> get(String key) {
        return cache.get(key);
    }

    /**
     * A null list is stored as an empty one, so get returns non-null for any key that was put.
     */
    static void put(String key, ArrayList<CheckListAdapter.Entry> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        cache.put(key, list);
    }

    static void save(final String key, final ArrayList<CheckListAdapter.Entry> entries) {
        int lineCount = entries==null? 0 : entries.size();
        // An empty or null list removes the file rather than writing an empty one.
        if (lineCount == 0) {
            FileStorage.deleteFile(AppSettings.getServicesFileName(key));
        } else {
            final ArrayList<String> lines = new ArrayList<>(lineCount);
            for (int i = 0; i < lineCount; i++) {
                CheckListAdapter.Entry entry = entries.get(i);
                if (!TextUtils.isEmpty(entry.text)) {
                    // Example: Entry("abc", true) becomes "abc|1", and entries with empty text are
                    // left out.
                    lines.add(entry.text + "|" + (entry.checked ? "1" : "0"));
                }
            }
            lineCount = lines.size();
            // If every entry had empty text, nothing is written or deleted and the earlier file
            // stays.
            if (lineCount > 0) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        FileStorage.writeLines(AppSettings.getServicesFileName(key), lines);
                    }
                });
            }
        }
    }
}
