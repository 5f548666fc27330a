/*
 * Pages through a combined list: the rows of a PagedResults table first, followed by the
 * TimelineModel rows whose RowState reports changes. refresh rebuilds the index of those changed
 * rows only when owner.scrollState.revision differs from the last one seen, then clamps offset
 * again through scrollTo. getRow, the shared cursor, rowIterator and updateRow all split an index
 * at table.rows.size() the same way. offset counts from 0 in the combined list, and navigation
 * moves it by whole pages.
 */
package pl.renrarex.procesy5.model;

import java.util.ArrayList;

import pl.renrarex.procesy5.wfs.WfsXml.RowIterator;

public final class PagedCursor implements Pageable {

    private final int type;
    private final String name;
    final TimelineModel owner;
    final PagedResults table;
    /**
     * A negative page size makes the whole list one page; the field is 0 until setPageSize is
     * called.
     */
    private int pageSize;
    /**
     * Revision of owner.scrollState seen by the last refresh that rebuilt the index.
     */
    private int lastVersion = -1;
    int offset;
    /**
     * Number of leading entries of visibleIndices in use; the array can be longer.
     */
    private int visibleCount;
    /**
     * Indices into owner.rows of the changed rows, in row order; entry k is combined row
     * table.rows.size() + k.
     */
    int[] visibleIndices;

    PagedCursor(String tag, TimelineModel owner, PagedResults results) {
        this.type = 2;
        this.name = tag;
        this.owner = owner;
        this.table = results;
    }

    @Override
    public int getViewId() {
        return type;
    }
    @Override
    public int getCount() {
        return table.rows.size() + visibleCount;
    }
    @Override
    public String[] getRow(int i) {
        if (i < 0 || i >= getCount())
            return null;
        final int rc = table.rows.size();
        // With 3 table rows and visibleIndices starting [5, 9], combined index 4 reads owner row
        // 9.
        return i < rc ? table.rows.get(i) : owner.getRowValues(visibleIndices[i - rc]);
    }
    @Override
    public TimelineModel getQuery() {
        return owner;
    }
    @Override
    public void refresh() {
        final int version = owner.scrollState.revision;
        if (version == lastVersion)
            return; // cached

        lastVersion = version;
        // rowStates is read only when rows exist; with no rows or no states visibleCount drops to
        // 0, so only table rows are counted.
        final ArrayList rows = owner.rows;
        final int rowCount = rows == null ? 0 : rows.size();
        final ArrayList<TimelineModel.RowState> states = rowCount > 0 ? owner.rowStates : null;
        if (states == null) { // just show original rows
            visibleCount = 0;
            scrollTo(offset);
            return;
        }
        // refresh and index rows that are dirty
        if (visibleIndices == null || visibleIndices.length < rowCount)
            visibleIndices = new int[rowCount];

        int modifiedCount = 0;
        for (int i = 0; i < rowCount; i++) {
            final TimelineModel.RowState rowState = states.get(i);
            if (rowState == null || !rowState.hasChanges())
                continue; // unchanged row

            visibleIndices[modifiedCount++] = i;
        }

        visibleCount = modifiedCount;
        // Runs after visibleCount changes so offset is clamped to the new list length.
        scrollTo(offset);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Selection updateRow(TableStruct activeTab, int idOrIndex, String idProperty, String[] idValue) {
        if (idValue == null)
            return null;

        // Returns null for an index outside the combined list or a TableStruct other than
        // owner.columns, compared by reference; otherwise the edit goes to the table or to the
        // owner row found through visibleIndices.
        if (idOrIndex < 0 || idOrIndex >= getCount() || owner.columns != activeTab)
            return null;

        final int rc = table.rows.size();
        return idOrIndex < rc
                ? table.updateRow(activeTab, idOrIndex, idProperty, idValue)
                : owner.updateRow(activeTab, visibleIndices[idOrIndex - rc], idProperty, idValue);
    }

    /**
     * Same page walk as in LinearCursor but over combined indices, with table rows reporting
     * PagedResults.defaultRowState.
     */
    private final Cursor cursor = new Cursor() {
        private int last, next;

        @Override
        public void moveTo(int rowIndex) {
            next = offset + rowIndex;
            final int rowCount = getCount();

            if (next >= rowCount) {
                last = next = 0;
            } else {
                int size = rowCount - next;
                // getPageRows counts from offset, not from next: offset 0, rowIndex 5, 20 rows and
                // page size 10 give next 5 and last 14.
                final int remaining = getPageRows();
                if (remaining >= 0 && size > remaining)
                    size = remaining;

                last = next + size;
                if (size > 0) last--;
                next--;
            }
        }
        @Override
        public boolean hasNext() {
            return ++next <= last;
        }
        @Override
        public String[] current() {
            final int rc = table.rows.size();
            return next < rc ? table.rows.get(next) : owner.getRowValues(visibleIndices[next - rc]);
        }
        @Override
        public TimelineModel.RowState getRowState() {
            final int rc = table.rows.size();
            return next < rc ? PagedResults.defaultRowState : owner.getRowState(visibleIndices[next - rc]);
        }
    };

    @Override
    public void onDetach() {
    }

    @Override
    public Cursor cursorAt(int relativeOffset) {
        cursor.moveTo(relativeOffset);
        return cursor;
    }

    /**
     * Walks the whole combined list once, ignoring paging, and last is fixed from getCount when
     * the iterator is made. For table rows getOriginalValues is null and getEditedValues is the
     * table row; for changed owner rows they come from owner.getRawRow and owner.rowOverrides.
     */
    public RowIterator rowIterator() {
        return new RowIterator() {
            int index = -1, last = getCount() - 1;

            @Override
            public boolean hasNext() {
                return ++index <= last;
            }
            @Override
            public String[] getOriginalValues() {
                final int rc = table.rows.size();
                if (index < rc)
                    return null;

                return owner.getRawRow(visibleIndices[index - rc]);
            }
            @Override
            public String[] getEditedValues() {
                final int rc = table.rows.size();
                final String[] editedValues;
                if (index < rc) {
                    editedValues = table.rows.get(index);
                } else {
                    final int row = visibleIndices[index - rc];
                    final ArrayList rowOverrides = owner.rowOverrides;
                    // rowOverrides is a raw list, hence the cast; a null list or an out-of-range
                    // row gives null.
                    editedValues = rowOverrides != null && row >= 0 && row < rowOverrides.size() ? (String[]) rowOverrides.get(row) : null;
                }
                return editedValues;
            }
            @Override
            public TimelineModel.RowState getRowState() {
                final int rc = table.rows.size();
                return index < rc ? PagedResults.defaultRowState : owner.getRowState(visibleIndices[index - rc]);
            }
        };
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public int getPageRows() {
        final int size = pageSize;
        int remaining;

        if (size >= 0) {
            // 30 combined rows, offset 20 and page size 15 give 10 rows.
            remaining = getCount() - offset;
            if (remaining > size)
                remaining = size;
        } else
            remaining = getCount();

        return remaining;
    }

    @Override
    public int toAbsolute(int relativeOffset) {
        return offset + relativeOffset;
    }

    @Override
    public int toRelative(int offset) {
        return offset - this.offset;
    }

    @Override
    public void scrollTo(int offset) {

        // Clamps the target to the last row, then rounds down to a page start: 25 rows, page size
        // 10 and offset 40 give 24, then 20. A non-positive page size leaves offset unchanged for
        // positive targets.
        if (offset <= 0)
            this.offset = 0;
        else {
            int count = getCount(),
                    ps = pageSize;
            if (offset >= count)
                offset = count == 0 ? 0 : count - 1;

            if (offset <= 0)
                this.offset = 0;
            else if (ps > 0)
                this.offset = offset / ps * ps;
        }
    }

    @Override
    public boolean isFirstPage() {
        return offset == 0;
    }

    @Override
    public boolean isLastPage() {
        // Offset 20, page size 10 and 30 rows give true, since 20 + 10 >= 30.
        return pageSize < 0 || offset + pageSize >= getCount();
    }

    @Override
    public TimelineModel.Window goPrevious() {
        // Steps back one page, stopping at 0, and always returns null.
        int page = this.offset, pageSize = this.pageSize;

        if (page > 0 && pageSize > 0) {
            if ((page -= pageSize) < 0)
                page = 0;

            this.offset = page;
        }
        return null;
    }

    @Override
    public TimelineModel.Window goNext() {
        // Advances only while rows exist past the current page: 30 rows, page size 10 and offset
        // 20 stay at 20. No rows or a non-positive page size reset offset to 0.
        int rowsCount = getCount(),
            pageSize = this.pageSize;

        if (rowsCount > 0 && pageSize > 0) {
            if (offset + pageSize < rowsCount)
                this.offset += pageSize;
        } else {
            this.offset = 0;
        }
        return null;
    }

    @Override
    public void goFirst() {
        offset = 0;
    }

    @Override
    public void goLast() {
        // 30 rows with page size 10 give offset 20, and 31 rows give 30.
        int rc = getCount() - 1, ps = pageSize;

        this.offset = rc < 0 || ps <= 0 ? 0
                : rc / ps * ps;
    }

}
