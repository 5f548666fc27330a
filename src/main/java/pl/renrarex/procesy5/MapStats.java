package pl.renrarex.procesy5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.filter.LayerCache;
import pl.renrarex.procesy5.filter.SelectionAdapter;
import pl.renrarex.procesy5.layer.BoundsListener;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.Counts;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TimelineModel;

/**
 * Collects counters from timeline deltas, capability entries and selection items, and reports each
 * change through one reused Update object, so a listener must not keep the update after onUpdate
 * returns.
 */
final class MapStats
implements TimelineModel.ScrollListener, BoundsListener, LayerCache.LayerCacheListener, CapabilityCache.CapabilityFilter
{
    /**
     * Reused update object passed to the listener
     */
    final Update cache = new Update();
    /**
     * Counters accumulated from timeline deltas
     */
    int totalA = 0;
    int totalB = 0;
    int totalC = 0;
    int totalD = 0;
    int totalE = 0;
    int totalF = 0;
    int totalG = 0;
    int totalH = 0;
    /** Distinct layer names counted over capability entries */
    int distinctCount = 0;
    int totalK = 0;
    int totalL = 0;
    /** Distinct values counted over selection items */
    int distinctValues = 0;

    public StatsListener listener;

    private final HashMap<String, HashSet<String>> uniqueLayers = new HashMap<>();

    public static interface StatsListener {
        /**
         * Called when the collected counters change
         *
         * @param update status update
         */
        public abstract void onUpdate(MapStats stats, Update update);
    }

    public static final class Update {
        public boolean cleared;
        public boolean changed;
        LayerNode value;

        public final Update reset() {
            cleared = false;
            changed = false;
            value = null;
            return this;
        }

        public final Update setValue(LayerNode value) {
            cleared = true;
            this.value = value;
            return this;
        }
    }

    @Override
    public final void onScroll(TimelineModel timeline, Counts current, Counts updated) {
        //calculate delta
        final Counts tmp = new Counts(updated);
        tmp.subtract(current, false);
        totalA += tmp.first;
        totalB += tmp.second;
        totalC += tmp.third;
        totalD += tmp.sumOfSecondAndThird();
        totalE += tmp.total;
        totalF += tmp.limit;
        //safety clamps
        if (totalA < 0)
            totalA = 0;
        if (totalE < 0)
            totalE = 0;
        if (totalF < 0) {
            totalF = 0;
        }
        //ensure that limit >= regular
        if (totalE > totalF) totalF = totalE;
        // B, C and D are kept within 0..totalE. This must come after totalE is clamped, so the
        // upper bound is never negative; with totalE = 5, a totalB of 7 becomes 5.
        if (totalB < 0) {
            totalB = 0;
        } else {
            if (totalB > totalE) {
                totalB = totalE;
            }
        }
        if (totalC < 0) {
            totalC = 0;
        } else {
            if (totalC > totalE) {
                totalC = totalE;
            }
        }
        if (totalD < 0) {
            totalD = 0;
        } else {
            if (totalD > totalE) {
                totalD = totalE;
            }
        }

        if (listener != null) {
            final Update update = cache.reset();
            update.changed = true;
            // setValue also sets cleared, so this update reports both changed and cleared.
            listener.onUpdate(this, update.setValue(timeline));
        }
    }

    @Override
    public final void onExtentChanged(LayerGroup layer, Counts current, Counts updated) {
        if (listener != null) {
            final Update update = cache.reset();
            // The counters are untouched here, so changed stays false while setValue still sets
            // cleared.
            listener.onUpdate(this, update.setValue(layer));
        }
    }

    @Override
    public final void onCacheChanged(HashMap<String, ArrayList<SelectionAdapter.Item>> map) {
        countUniqueValues(map);
    }

    @Override
    public final boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> map, String url, ArrayList<TableInfo> features, String strippedUrl, int flags) {
        countDistinct(map);
        // Only used to refresh distinctCount; it never reports a match.
        return false;
    }

    final class Counter {
        int count = 0;
    }

    final HashMap<String, HashMap<String, Counter>> pendingMap = new HashMap<>();
    final HashMap<String, HashMap<String, Counter>> activeMap = new HashMap<>();

    public final void countDistinct(final HashMap<String, CapabilityCache.CapabilityEntry> map) {
        // Rebuilt on every call, so the count reflects only the given map; a null map gives
        // distinctCount 0.
        uniqueLayers.clear();
        if (map != null) {
            for (final CapabilityCache.CapabilityEntry entry : map.values()) {
                HashSet<String> hashSet;
                //Map<key, layers_by_name>
                hashSet = uniqueLayers.get(entry.title);
                if (hashSet == null) {
                    hashSet = new HashSet<>(entry.layersByName.size());
                    uniqueLayers.put(entry.title, hashSet);
                }
                // Names are merged per title. Layer "a" under two entries with the same title
                // counts once, but under two different titles it counts twice.
                hashSet.addAll(entry.layersByName.keySet());
            }
        }
        int temp = 0;
        for (final HashSet<String> value : uniqueLayers.values()) {
            temp += value.size();
        }
        distinctCount = temp;

        if (listener != null) {
            final Update update = cache.reset();
            update.changed = true;
            listener.onUpdate(this, update);
        }
    }

    /**
     * Counts distinct values per key over all selection items
     *
     * @param map selection items
     */
    public final void countUniqueValues(final HashMap<String, ArrayList<SelectionAdapter.Item>> map) {
        // A fresh map on each call. The map must not be null, and a fullName repeated under the
        // same key is counted once.
        final HashMap<String, HashSet<String>> tmpTest = new HashMap<>();
        for (final ArrayList<SelectionAdapter.Item> list : map.values()) {
            for (final SelectionAdapter.Item item : list) {
                final String key = item.data.name;
                HashSet<String> hashSet;
                //map<key, values>
                hashSet = tmpTest.get(key);
                if (hashSet == null) {
                    hashSet = new HashSet<String>(32);
                    tmpTest.put(key, hashSet);
                }
                hashSet.add(item.data.title);
            }
        }
        int temp = 0;
        for (final HashSet<String> value : tmpTest.values()) {
            temp += value.size();
        }
        distinctValues = temp;

        if (listener != null) {
            final Update update = cache.reset();
            update.changed = true;
            listener.onUpdate(this, update);
        }
    }
}
