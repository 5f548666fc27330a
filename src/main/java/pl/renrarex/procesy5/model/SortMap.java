/*
 * Maps column labels to a sort direction and a sort position. fromStruct fills one entry per
 * column from a TableStruct's sortOrder and sortAscending arrays when either exists; an exception
 * during that read is printed and the map keeps the entries added before it.
 */
package pl.renrarex.procesy5.model;

import java.util.HashMap;

public final class SortMap {
    public final HashMap<String, SortEntry> entries;

    public SortMap() {
        entries = new HashMap<>();
    }

    /**
     * The given map is stored, not copied, so put also changes it for its other holders.
     */
    public SortMap(HashMap<String, SortEntry> entries) {
        this.entries = entries;
    }

    public void put(final String key, final SortEntry value) {
        entries.put(key, value);
    }

    public static SortMap fromStruct(final TableStruct struct) {
        final SortMap instance = new SortMap();
        if (struct != null) {
            try {
                final Column[] columns = struct.columns;
                final short[] order = struct.sortOrder;
                final boolean[] asc = struct.sortAscending;
                if (order != null || asc != null) {
                    short index = 0;
                    for (Column column : columns) {
                        // A null ascending array means ascending and a null order array uses the
                        // column's own index; columns sharing a label keep only the last entry.
                        final SortEntry entry = new SortEntry(asc == null || asc[index], order == null ? index : order[index]);
                        instance.put(column.label, entry);
                        index++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public static final class SortEntry {
        public final boolean ascending;
        public final short index;

        public SortEntry(boolean ascending, short index) {
            this.ascending = ascending;
            this.index = index;
        }
    }

}
