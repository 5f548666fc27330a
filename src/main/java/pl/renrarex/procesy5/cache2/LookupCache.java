/*
 * Process-wide cache of FilterGroup values grouped by a section key and a value key. put creates
 * the section on demand and then stores or removes the value. find reads through the lazily
 * created singleton and returns null when either key is absent.
 */
package pl.renrarex.procesy5.cache2;

import java.util.HashMap;

import pl.renrarex.procesy5.model.FilterGroup;

public final class LookupCache {
    private static LookupCache instance;
    public final HashMap<String, Section> sections = new HashMap<>();

    public static FilterGroup find(String sectionKey, String valueKey) {
        Section section = getInstance().sections.get(sectionKey);
        return section == null ? null : section.values.get(valueKey);
    }

    /** Stores the filter under the given keys; a null value removes the entry. */
    public final void put(String sectionKey, String valueKey, FilterGroup filter) {
        Section section = sections.get(sectionKey);
        // The section is created even when the call only removes, so a removal under an unknown
        // section key leaves an empty section behind.
        if (section == null) sections.put(sectionKey, section = new Section());
        if (filter == null) section.values.remove(valueKey);
        else section.values.put(valueKey, filter);
    }

    public static LookupCache getInstance() {
        if (instance == null) {
            instance = new LookupCache();
        }
        return instance;
    }

    public static final class Section {
        public HashMap<String, FilterGroup> values = new HashMap<>();

        private Section() {
        }

        /**
         * The byte argument is ignored; this constructor only delegates to the private one.
         */
        public Section(byte b) {
            this();
        }
    }
}
