/*
 * Holds sorted column names with a parallel array of ascending flags; the copy constructor copies
 * both arrays and the array constructor keeps the names array as given.
 */
package pl.renrarex.procesy5.model;

import java.util.Arrays;

/** Sort definition of table columns. */
public final class TableSort {
    public final String[] columns;
    public final boolean[] ascending;

    public TableSort() {
        columns = null;
        ascending = null;
    }

    public TableSort(TableSort src) {
        this.columns = src.columns == null ? null : Arrays.copyOf(src.columns, src.columns.length);
        this.ascending = src.ascending != null ? Arrays.copyOf(src.ascending, src.ascending.length) : null;
    }

    public TableSort(String[] columns, boolean[] ascending) {
        // Needs a non-null column array whose length matches ascending; when every flag is false,
        // ascending is stored as null instead of an all-false array.
        if (columns == null || columns != null && ascending.length != columns.length)
            throw new IllegalArgumentException("Invalid TableSort constructor arguments.");
        // Clear array if no column is sorted ascending
        boolean hasSort = false;
        for (boolean c : ascending)
            if (c) {
                hasSort = true;
                break;
            }
        ascending = hasSort ? ascending : null;
        this.columns = columns;
        this.ascending = ascending;
    }
}
