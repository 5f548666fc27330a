/*
 * Binds a TableInfo to its Column array and the per-column sort state. setSort stores the order
 * and ascending arrays, derives sortedIndices through WfsUrlBuilder.orderPropertyIndices, then
 * finds idIndex, so these four fields stay in step only when changed through setSort. The two
 * copying constructors copy the column and sort arrays, one of them taking a different TableInfo.
 */
package pl.renrarex.procesy5.model;

import java.util.Arrays;

import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

/**
 * Table structure.
 */
public final class TableStruct {
    public final TableInfo info;
    public final Column[] columns;
    public short[] sortOrder, sortedIndices;
    public boolean[] sortAscending;
    /**
     * Position in {@link #sortedIndices} of the column labelled "ID", or 0 if there is none.
     */
    public int idIndex;

    /**
     * All four arguments must be non-null, and the arrays are kept without copying.
     */
    public TableStruct(TableInfo info, Column[] columns, short[] sortOrder, boolean[] sortAscending) {
        if (info == null || columns == null || sortOrder == null || sortAscending == null)
            throw new IllegalArgumentException("TableStruct constructor arguments cannot be null.");

        this.info = info;
        this.columns = columns;

        setSort(sortOrder, sortAscending);
    }

    public TableStruct(TableInfo info, TableStruct base) {
        this.info = info;
        // Arrays.copyOf copies the array only, so the Column objects stay shared with base.
        this.columns = Arrays.copyOf(base.columns, base.columns.length);
        if (base.sortOrder != null)
            this.sortOrder = Arrays.copyOf(base.sortOrder, base.sortOrder.length);
        if (base.sortAscending != null)
            this.sortAscending = Arrays.copyOf(base.sortAscending, base.sortAscending.length);
        if (base.sortedIndices != null)
            this.sortedIndices = Arrays.copyOf(base.sortedIndices, base.sortedIndices.length);
        this.idIndex = base.idIndex;
    }

    public TableStruct(TableStruct src) {
        this.info = src.info;
        this.columns = Arrays.copyOf(src.columns, src.columns.length);
        if (src.sortOrder != null)
            this.sortOrder = Arrays.copyOf(src.sortOrder, src.sortOrder.length);
        if (src.sortAscending != null)
            this.sortAscending = Arrays.copyOf(src.sortAscending, src.sortAscending.length);
        if (src.sortedIndices != null)
            this.sortedIndices = Arrays.copyOf(src.sortedIndices, src.sortedIndices.length);

        idIndex = src.idIndex;
    }

    /**
     * Sets sort order and ascending sort values.
     *
     * @param order Sort position of each column.
     * @param ascending Ascending flag of each column.
     */
    public void setSort(short[] order, boolean[] ascending) {
        sortOrder = order;
        sortAscending = ascending;
        sortedIndices = WfsUrlBuilder.orderPropertyIndices(columns, order, ascending);
        // Calculate ID column
        int index = -1, pos = 0;
        // The loop walks columns in sorted order, compares each label with "ID" ignoring case and
        // stops at the first match: sortedIndices [2, 0, 1] with column 0 labelled "id" give
        // idIndex 1.
        for (short col : sortedIndices) {
            if (columns[col].label.equalsIgnoreCase("ID")) {
                index = pos;
                break;
            }
            pos ++;
        }
        // The fallback of 0 is also the first sorted position, so idIndex 0 alone does not show
        // that an ID column exists.
        idIndex = index < 0 ? 0 : index;
    }
}
