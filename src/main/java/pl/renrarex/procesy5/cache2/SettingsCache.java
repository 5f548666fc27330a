/*
 * Process-wide cache of GridSettings values grouped by a section key and a value key. put creates
 * the section on demand and then stores the settings, or removes them when null. There is no find
 * method, so the public sections map is the only read path here.
 */
package pl.renrarex.procesy5.cache2;

import java.util.HashMap;

import pl.renrarex.procesy5.model.GridSettings;

public final class SettingsCache {
    private static SettingsCache instance;
    public final HashMap<String, Section> sections = new HashMap<>();

    public static SettingsCache getInstance() {
        if (instance == null) {
            instance = new SettingsCache();
        }
        return instance;
    }

    /** Stores the settings under the given keys; a null value removes the entry. */
    public final void put(String sectionKey, String valueKey, GridSettings gridSettings) {
        Section section = this.sections.get(sectionKey);
        if (section == null) {
            // The byte value is ignored; it only selects the package-visible constructor.
            section = new Section((byte) 0);
            this.sections.put(sectionKey, section);
        }
        if (gridSettings == null) {
            section.values.remove(valueKey);
        } else {
            section.values.put(valueKey, gridSettings);
        }
    }

    public static final class Section {
        public HashMap<String, GridSettings> values = new HashMap<>();

        private Section() {
        }

        Section(byte b) {
            this();
        }
    }
}
