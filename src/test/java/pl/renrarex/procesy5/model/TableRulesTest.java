/*
 * Checks how the row models of a TimelineModel layer page through rows and merge them, using small
 * in-memory layers of ID and NAME columns built by layer and rows. LinearCursor moves over loaded
 * rows without asking for data. When a page runs past those rows, it returns a fetch window that
 * overlaps them by one. mergeRange accepts a page whose first row matches the last loaded row and
 * refuses one that does not. PagedCursor pages over the added, selected and changed rows it
 * gathers on refresh, and the last tests cover a layer built from nulls and the kind mapping of
 * DataType.constantFor.
 */
package pl.renrarex.procesy5.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TableRulesTest {

    /** A layer of ID and NAME columns holding rows first..last (ID i, NAME "n"+i) at offset first - 1. */
    static TimelineModel layer(final int first, final int last) {
        final TableInfo info = new TableInfo("http://127.0.0.1/wfs", "default_db:t", "t", "T");
        final Column[] columns = {
                new Column("ns", "ID", null, "Id", DataType.constantFor(DataType.KIND_INT), 0, false, false, false, true),
                new Column("ns", "NAME", null, "Name", DataType.constantFor(DataType.KIND_TEXT), 0, false, true, true, true)};
        final TimelineModel layer = new TimelineModel(1, info,
                new TableStruct(info, columns, new short[]{0, 1}, new boolean[]{true, true}), null, null, null, null, 20);
        // Rows first..last sit at indices first-1 onward, so index i holds ID i+1.
        layer.mergeRange(rows(first, last), first - 1, 100, true);
        return layer;
    }

    static ArrayList<String[]> rows(final int first, final int last) {
        final ArrayList<String[]> rows = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            rows.add(new String[]{String.valueOf(i), "n" + i});
        }
        return rows;
    }

    @Test
    public void linearCursorAsksForWindowsThatOverlapTheLoadedRowsByOne() {
        final TimelineModel layer = layer(1, 25);
        final LinearCursor cursor = (LinearCursor) new ViewManager().createSlot(layer).views[0];
        cursor.setPageSize(10);
        // Pages at offsets 10 and 20 lie inside the 25 loaded rows, so no window is returned.
        assertNull(cursor.goNext());
        assertNull(cursor.goNext());
        assertEquals(20, cursor.getOffset());
        // five rows are left: the window starts at the last loaded row
        TimelineModel.Window window = cursor.goNext();
        assertEquals(24, window.start);
        assertEquals(6, window.length);
        assertEquals(20, cursor.getOffset());

        // the next page merges when its first row matches the last loaded one, and not otherwise
        assertNull(layer.mergeRange(rows(26, 31), 24, 0, false));
        assertNotNull(layer.mergeRange(rows(25, 30), 24, 0, false));
        assertEquals(30, layer.getRowCount());

        final TimelineModel later = layer(41, 60);
        final LinearCursor back = (LinearCursor) new ViewManager().createSlot(later).views[0];
        back.setPageSize(10);
        // Loaded rows start at index 40; going back a page needs 30 to 39, and the window adds
        // index 40 as the overlap, giving start 30 and length 11.
        window = back.goPrevious();
        assertEquals(30, window.start);
        assertEquals(11, window.length);
        assertEquals(40, back.getOffset());
    }

    @Test
    public void pagedCursorListsAddedRowsThenChangedRowsInPages() {
        final TimelineModel layer = layer(1, 30);
        final ViewManager.ViewSlot slot = new ViewManager().createSlot(layer);
        final PagedResults added = (PagedResults) slot.views[1];
        final PagedCursor sync = (PagedCursor) slot.views[2];
        added.rows.add(new String[]{"-1", "new"});
        layer.setRowSelected(3, true);
        layer.updateRow(layer.columns, 25, "26", new String[]{"26", "renamed"});
        sync.setPageSize(2);
        // Refresh gathers the added row, then the selected row with ID 4 at index 3, then the
        // renamed row with ID 26, giving three rows.
        sync.refresh();
        assertEquals(3, sync.getCount());
        assertEquals("new", sync.getRow(0)[1]);
        assertEquals("4", sync.getRow(1)[0]);
        assertEquals("renamed", sync.getRow(2)[1]);
        // With page size 2, the second page holds only the third row and needs no fetch; a further
        // goNext leaves the offset at 2.
        assertNull(sync.goNext());
        assertEquals(2, sync.getOffset());
        assertEquals(1, sync.getPageRows());
        sync.goNext();
        assertEquals(2, sync.getOffset());
    }

    @Test
    public void aLayerWithoutRowsOrSpatialColumnsGivesNothingInsteadOfFailing() {
        final TimelineModel unloaded = new TimelineModel(2, null, null, null, null, null, null, 20);
        assertNull(unloaded.getRowValues(0));
        unloaded.setRowSelected(0, true);
        // ID and NAME hold no geometry
        assertNull(layer(1, 3).findCell("1"));
    }

    @Test
    public void constantForGivesEachKindItsTagAndUnknownKindsAny() {
        for (final int kind : DataType.getTypeCodes()) {
            // KIND_GEOM_OTHER maps to KIND_ANY here; values with that code carry an option array
            // and are built with the Tagged constructor, as WfsParsersTest does.
            assertEquals(kind == DataType.KIND_GEOM_OTHER ? DataType.KIND_ANY : kind, DataType.constantFor(kind).code);
        }
        assertEquals(DataType.KIND_ANY, DataType.constantFor(99).code);
    }
}
