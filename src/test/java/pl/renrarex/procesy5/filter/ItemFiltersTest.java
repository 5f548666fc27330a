/*
 * Checks the two filters that pick matching indices out of WMS layer items: ShortQueryFilter
 * matches case as typed and LongQueryFilter ignores it. Each filter replaces the contents of the
 * result list, as the stale 9 shows.
 */
package pl.renrarex.procesy5.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import pl.renrarex.procesy5.layer.wms.LayerData;

/** The WMS layer search: one character matches as typed, more ignore case. */
public class ItemFiltersTest {

    @Test
    public void shortQueriesKeepCaseLongOnesIgnoreIt() {
        final ArrayList<SelectionAdapter.Item> items = new ArrayList<>();
        for (final String name : new String[] {"ortho", "Topo", "water"}) {
            items.add(new SelectionAdapter.Item(new LayerData("u", 0, 0, name, name, "", null, null, null), true));
        }
        // Trace: t matches ortho and water but not Topo, TO matches only Topo, and an empty query
        // matches nothing.
        final ArrayList<Integer> found = new ArrayList<>(Arrays.asList(9));
        new ItemFilters.ShortQueryFilter().filter("t", found, items);
        assertEquals(Arrays.asList(0, 2), found);
        new ItemFilters.LongQueryFilter().filter("TO", found, items);
        assertEquals(Arrays.asList(1), found);
        new ItemFilters.LongQueryFilter().filter("", found, items);
        assertEquals(Arrays.asList(), found);
    }
}
