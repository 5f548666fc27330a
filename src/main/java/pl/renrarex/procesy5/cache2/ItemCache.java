package pl.renrarex.procesy5.cache2;

import java.util.HashMap;

import pl.renrarex.procesy5.model.TableSort;

/**
 * Process-wide TableSort store keyed by section, then by value key. The instance is created on
 * first use.
 */
public final class ItemCache {
    private static ItemCache instance;
    public final HashMap<String, Bucket> sections = new HashMap<>();

    /**
     * Returns null when either the bucket or the value under it is absent.
     */
    public static TableSort find(String sectionKey, String valueKey) {
        Bucket bucket = getInstance().sections.get(sectionKey);
        return bucket == null ? null : bucket.values.get(valueKey);
    }

    public static ItemCache getInstance() {
        ItemCache itemCache;
        if (instance == null) {
            itemCache = new ItemCache();
            instance = itemCache;
        } else {
            itemCache = instance;
        }
        return itemCache;
    }

    public static final class Bucket {
        public HashMap<String, TableSort> values = new HashMap<>();

        private Bucket() {
        }

        /**
         * The byte argument is ignored.
         */
        public Bucket(byte b) {
            this();
        }
    }
}
