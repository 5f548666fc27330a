package pl.renrarex.procesy5;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import pl.renrarex.procesy5.model.Counts;

/** The stripe counters: each layer's scroll state enters MapStats as a delta. */
public class MapStatsTest {

    /** added, edited, deleted, edited + deleted, total, limit. */
    private static void assertTotals(final MapStats stats, final int... expected) {
        assertArrayEquals(expected, new int[]{stats.addedSum, stats.editedSum, stats.deletedSum, stats.editedAndDeletedSum, stats.totalSum, stats.limitSum});
    }

    @Test
    public void layerDeltasAddUpAndLeaveWithTheirLayer() {
        final MapStats stats = new MapStats();
        final Counts a = new Counts(10, 30, 2, 3, 1), b = new Counts(5, 5, 1, 0, 4);
        stats.onScroll(null, new Counts(), a);
        stats.onScroll(null, new Counts(), b);
        assertTotals(stats, 3, 3, 5, 8, 15, 35);
        // a grows by two features; then b is unregistered (its state to empty Counts)
        stats.onScroll(null, a, new Counts(12, 30, 2, 4, 1));
        stats.onScroll(null, b, new Counts());
        assertTotals(stats, 2, 4, 1, 5, 12, 30);
    }

    @Test
    public void totalsStayWithinZeroAndTheFeatureCount() {
        final MapStats stats = new MapStats();
        final Counts odd = new Counts();
        odd.total = 10;
        odd.edited = 20;
        odd.deleted = -3;
        stats.onScroll(null, new Counts(), odd);
        // limit raised to total; edited and their sum capped at total; deleted floored
        assertTotals(stats, 0, 10, 0, 10, 10, 10);
        stats.onScroll(null, new Counts(100, 100, 100, 50, 50), new Counts());
        assertTotals(stats, 0, 0, 0, 0, 0, 0);
    }
}
