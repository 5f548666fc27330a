/*
 * Holds TableSort values in a two-level map, section key then value key, behind one shared
 * instance made on the first getInstance call. find reads through that instance and returns null
 * when either key is absent; put makes a section's bucket on first use.
 */
package pl.renrarex.procesy5.cache2;

import java.util.HashMap;

import pl.renrarex.procesy5.model.TableSort;

public final class SortCache {
    private static SortCache instance;
    public final HashMap<String, Bucket> sections = new HashMap<>();

    public static TableSort find(String sectionKey, String valueKey) {
        Bucket bucket = getInstance().sections.get(sectionKey);
        return bucket == null ? null : bucket.values.get(valueKey);
    }

    /** Stores the sort under the given keys; a null value removes the entry. */
    public final void put(String sectionKey, String valueKey, TableSort sort) {
        Bucket bucket = sections.get(sectionKey);
        // Runs even when sort is null, so removing from an unknown section still leaves an empty
        // bucket behind.
        if (bucket == null) sections.put(sectionKey, bucket = new Bucket());
        if (sort == null) bucket.values.remove(valueKey);
        else bucket.values.put(valueKey, sort);
    }

    public static SortCache getInstance() {
        if (instance == null) {
            instance = new SortCache();
        }
        return instance;
    }

    public static final class Bucket {
        public HashMap<String, TableSort> values = new HashMap<>();

        private Bucket() {
        }

        public Bucket(byte b) {
            this();
        }
    }
}
