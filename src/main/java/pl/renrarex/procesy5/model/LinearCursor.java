/*
 * Pages through the rows loaded in a TimelineModel, keeping position as an absolute row number
 * that becomes a loaded-row index once owner.rowOffset is subtracted. Navigation moves position by
 * whole pages within the loaded rows. When a move would leave that range, goPrevious and goNext
 * return TimelineModel.EMPTY_WINDOW set to a start row and size and leave position as it was;
 * otherwise they return null. The shared inner cursor is placed by cursorAt and then walked with
 * hasNext, current and getRowState.
 */
package pl.renrarex.procesy5.model;

public final class LinearCursor implements Pageable {

    private final int type;
    private final String name;
    final TimelineModel owner;
    /**
     * A negative page size makes all loaded rows one page in getPageRows, moveTo and goNext.
     */
    int pageSize = 10;
    /**
     * Absolute row number of the first row on the current page.
     */
    public int position = 0;

    public LinearCursor(String name, TimelineModel owner) {
        this.type = 0;
        this.name = name;
        this.owner = owner;
    }

    @Override
    public int getViewId() {
        return type;
    }
    @Override
    public int getCount() {
        return owner.getRowCount();
    }
    @Override
    public String[] getRow(int i) {
        return owner.getRowValues(i);
    }
    @Override
    public TimelineModel getQuery() {
        return owner;
    }
    @Override
    public void refresh() {
        // Keep the position inside the loaded rows
        final int rowCount = owner.getRowCount(),
                rowOffset = owner.rowOffset;

        // With rowOffset 100 and 20 loaded rows, position 130 is clamped to 119, the last loaded
        // row, and with no rows it becomes 100.
        if (position >= rowOffset + rowCount)
            position = rowOffset + rowCount - (rowCount == 0 ? 0 : 1);
        else if (position < rowOffset)
            position = rowOffset;
    }
    @Override
    public String toString() {
        return name;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public Cursor cursorAt(int relativeOffset) {
        cursor.moveTo(relativeOffset);
        return cursor;
    }

    @Override
    public Selection updateRow(TableStruct activeTab, int idOrIndex, String idProperty, String[] idValue) {
        return owner.updateRow(activeTab, idOrIndex, idProperty, idValue);
    }

    /**
     * The one iterator is reused by every cursorAt call: moveTo leaves next one before the first
     * row and last on the final row, so each hasNext call advances next and tests it against last.
     */
    private final Cursor cursor = new Cursor() {
        private int last, next;

        @Override
        public void moveTo(int rowIndex) {
            // Position 110, rowOffset 100, rowIndex 0 and 20 loaded rows give next 10; size 10
            // stays within page size 10, so last becomes 19, next becomes 9, and hasNext yields
            // rows 10 to 19.
            next = position - owner.rowOffset + rowIndex;
            final int rowCount = owner.getRowCount();

            // Past the loaded rows both become 0, so the first hasNext moves next to 1 and returns
            // false.
            if (next >= rowCount) {
                last = next = 0;
            } else {
                int size = rowCount - next;
                if (pageSize >= 0 && size > pageSize)
                    size = pageSize;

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
            return owner.getRow(next);
        }
        @Override
        public TimelineModel.RowState getRowState() {
            return owner.getRowState(next);
        }
    };

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        // refresh only clamps position into the loaded rows, and does not realign it to the new
        // page boundary.
        refresh();
    }

    @Override
    public int getOffset() {
        return position;
    }

    @Override
    public int getPageRows() {
        // With rowOffset 100, 25 loaded rows, position 120 and page size 10, the rows left are 25
        // - 20 = 5, below the cap of 10.
        final int size = pageSize;
        int remaining;

        if (size >= 0) {
            remaining = owner.getRowCount() - (position - owner.rowOffset);
            if (remaining > size)
                remaining = size;
        } else
            remaining = owner.getRowCount();

        return remaining;
    }

    @Override
    public int toAbsolute(int relativeOffset) {
        // Gives an index into the loaded rows: position 110 with rowOffset 100 maps relative 3 to
        // 13.
        return position - owner.rowOffset + relativeOffset;
    }

    @Override
    public int toRelative(int offset) {
        return offset - position + owner.rowOffset;
    }

    @Override
    public void scrollTo(int offset) {
        // offset is an index within the loaded rows; it is clamped to the last row, rounded down
        // to a page start and shifted by rowOffset. With rowOffset 100, 25 rows and page size 10,
        // offset 40 becomes 24, then 20, then position 120. A non-positive page size leaves
        // position unchanged for positive offsets.
        if (offset <= 0)
            this.position = owner.rowOffset;
        else {
            final int count = owner.getRowCount(),
                    ps = pageSize;
            if (offset >= count)
                offset = count == 0 ? 0 : count - 1;

            if (offset <= 0) {
                this.position = owner.rowOffset;
            } else if (ps > 0) {
                final int rowOffset = owner.rowOffset;
                this.position = rowOffset + offset / ps * ps;
            }
        }
    }

    @Override
    public boolean isFirstPage() {
        return position == owner.rowOffset;
    }

    @Override
    public boolean isLastPage() {
        return false;
    }

    @Override
    public TimelineModel.Window goPrevious() {
        // Position 100, rowOffset 100 and page size 10 give page 90, before the loaded range, so
        // position stays and the window (90, 11) reaches one row into the loaded rows.
        int page = this.position, pageSize = this.pageSize;

        if (page > 0 && pageSize > 0) {
            if ((page -= pageSize) < 0)
                page = 0;

            if (page < owner.rowOffset)
                return TimelineModel.EMPTY_WINDOW.set(page, owner.rowOffset - page + 1);

            position = page;
        }
        return null;
    }

    @Override
    public TimelineModel.Window goNext() {
        // With rowOffset 0, 25 rows, position 20 and page size 10, left is 5, so windowSize
        // becomes 5 and the window (24, 6) starts at the last loaded row. With more than a page
        // left, position advances one page. With no rows it resets to rowOffset.
        final int rowOffset = owner.rowOffset, rowsCount = owner.getRowCount(),
                pageSize = this.pageSize;

        if (rowsCount > 0) {
            int windowSize = pageSize < 0 ? rowsCount : pageSize,
                    left = rowsCount - (this.position - rowOffset);
            if (left <= windowSize) {
                if (left < windowSize)
                    windowSize -= left;
                return TimelineModel.EMPTY_WINDOW.set(left + this.position - 1, windowSize + 1);
            }
            this.position += windowSize;
        } else
            this.position = rowOffset;
        return null;
    }

    @Override
    public void goFirst() {
        position = owner.rowOffset;
    }

    @Override
    public void goLast() {
        // 25 loaded rows, page size 10 and rowOffset 100 give 24 / 10 * 10 + 100 = 120; no rows or
        // a non-positive page size give rowOffset.
        final int rc = owner.getRowCount() - 1,
        ps = pageSize;
        position = rc < 0 || ps <= 0 ? owner.rowOffset
                : (rc / ps * ps) + owner.rowOffset;
    }
}
