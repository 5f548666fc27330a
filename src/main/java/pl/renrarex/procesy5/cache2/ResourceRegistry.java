/*
 * Process-wide registry of Bounds values grouped by a group key and an item key. put creates the
 * group on demand and then stores or removes the item. find returns null when either key is
 * absent.
 */
package pl.renrarex.procesy5.cache2;

import java.util.HashMap;

import pl.renrarex.procesy5.layer.Bounds;

public final class ResourceRegistry {
    private static ResourceRegistry instance;
    public final HashMap<String, Group> groups = new HashMap<>();

    public static Bounds find(String groupKey, String itemKey) {
        Group group = getInstance().groups.get(groupKey);
        return group == null ? null : group.items.get(itemKey);
    }

    /** Stores the bounds under the given keys; a null value removes the entry. */
    public final void put(String groupKey, String itemKey, Bounds bounds) {
        Group group = groups.get(groupKey);
        // The group is created even for a removal, so removing under an unknown group key leaves
        // an empty group.
        if (group == null) groups.put(groupKey, group = new Group());
        if (bounds == null) group.items.remove(itemKey);
        else group.items.put(itemKey, bounds);
    }

    public static ResourceRegistry getInstance() {
        if (instance == null) {
            instance = new ResourceRegistry();
        }
        return instance;
    }

    public static final class Group {
        public HashMap<String, Bounds> items = new HashMap<>();

        private Group() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one.
         */
        public Group(byte b) {
            this();
        }
    }
}
