/*
 * Keeps running statistics for the map screen and reports them to one StatsListener. Timeline
 * scrolls move the edit counters by the difference between two Counts snapshots. Capability
 * lookups and selection-cache changes recount distinct names from the maps they pass in. Every
 * notification goes through the single reused Update object in cache, so a listener sees only the
 * state of the latest call.
 */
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
    int addedSum = 0;
    int editedSum = 0;
    int deletedSum = 0;
    int editedAndDeletedSum = 0;
    int totalSum = 0;
    int limitSum = 0;
    int wfsLayerCount = 0;
    int wfsSourceCount = 0;
    /** Distinct layer names counted over capability entries */
    int distinctCount = 0;
    int wmsLayerCount = 0;
    int wmsSourceCount = 0;
    /** Distinct values counted over selection items */
    int distinctValues = 0;

    public StatsListener listener;

    /**
     * Maps each capability entry's title to the layer names found under it; countDistinct clears
     * and rebuilds it on each call.
     */
    private final HashMap<String, HashSet<String>> uniqueLayers = new HashMap<>();

    public static interface StatsListener {
        /**
         * Called when the collected counters change
         *
         * @param update status update
         */
        public abstract void onUpdate(MapStats stats, Update update);
    }

    /**
     * One instance, held in cache, is reset and handed out on every notification, so a listener
     * that keeps it will see it overwritten by the next update.
     */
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

        /**
         * Sets cleared as well as value, so every update that carries a layer node also has
         * cleared true.
         */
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
        addedSum += tmp.added;
        editedSum += tmp.edited;
        deletedSum += tmp.deleted;
        editedAndDeletedSum += tmp.sumOfEditedAndDeleted();
        totalSum += tmp.total;
        limitSum += tmp.limit;
        //safety clamps
        if (addedSum < 0)
            addedSum = 0;
        if (totalSum < 0)
            totalSum = 0;
        if (limitSum < 0) {
            limitSum = 0;
        }
        //ensure that limit >= regular
        if (totalSum > limitSum) limitSum = totalSum;
        // editedSum, deletedSum and editedAndDeletedSum are kept within 0..totalSum. This must come after
        // totalSum is clamped, so the upper bound is never negative; with totalSum = 5, an editedSum
        // of 7 becomes 5.
        if (editedSum < 0) {
            editedSum = 0;
        } else {
            if (editedSum > totalSum) {
                editedSum = totalSum;
            }
        }
        if (deletedSum < 0) {
            deletedSum = 0;
        } else {
            if (deletedSum > totalSum) {
                deletedSum = totalSum;
            }
        }
        if (editedAndDeletedSum < 0) {
            editedAndDeletedSum = 0;
        } else {
            if (editedAndDeletedSum > totalSum) {
                editedAndDeletedSum = totalSum;
            }
        }

        // Timeline updates carry both flags: changed is set here and cleared by setValue, with the
        // timeline as the value.
        if (listener != null) {
            final Update update = cache.reset();
            update.changed = true;
            listener.onUpdate(this, update.setValue(timeline));
        }
    }

    @Override
    public final void onExtentChanged(LayerGroup layer, Counts current, Counts updated) {
        // Only the node is reported: changed stays false, cleared is set by setValue, and no
        // counter is touched.
        if (listener != null) {
            final Update update = cache.reset();
            listener.onUpdate(this, update.setValue(layer));
        }
    }

    @Override
    public final void onCacheChanged(HashMap<String, ArrayList<SelectionAdapter.Item>> map) {
        countUniqueValues(map);
    }

    @Override
    public final boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> map, String url, ArrayList<TableInfo> features, String strippedUrl, int flags) {
        // The entries are counted as a side effect, and the filter always answers false.
        countDistinct(map);
        return false;
    }

    final class Counter {
        int count = 0;
    }

    final HashMap<String, HashMap<String, Counter>> wfsCounters = new HashMap<>();
    final HashMap<String, HashMap<String, Counter>> wmsCounters = new HashMap<>();

    /**
     * Names are made distinct per title, not overall: two entries titled A with layers {x,y} and
     * {y,z}, plus one titled B with {x}, give A {x,y,z} and B {x}, so distinctCount is 4. A null
     * map leaves uniqueLayers empty and the count 0.
     */
    public final void countDistinct(final HashMap<String, CapabilityCache.CapabilityEntry> map) {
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
                hashSet.addAll(entry.layersByName.keySet());
            }
        }
        int count = 0;
        for (final HashSet<String> value : uniqueLayers.values()) {
            count += value.size();
        }
        distinctCount = count;

        // A recount notifies with changed set but no value and cleared false, unlike a timeline
        // scroll.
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
        // Built anew on each call, so the result depends only on this map. Items are grouped by
        // their data's url, and only the titles within one url are made distinct.
        final HashMap<String, HashSet<String>> valuesByKey = new HashMap<>();
        for (final ArrayList<SelectionAdapter.Item> list : map.values()) {
            for (final SelectionAdapter.Item item : list) {
                final String key = item.data.url;
                HashSet<String> hashSet;
                //map<key, values>
                hashSet = valuesByKey.get(key);
                if (hashSet == null) {
                    hashSet = new HashSet<String>(32);
                    valuesByKey.put(key, hashSet);
                }
                hashSet.add(item.data.title);
            }
        }
        // A title seen under two urls counts twice: url u1 with titles {a,b} and u2 with {a} give
        // 3.
        int count = 0;
        for (final HashSet<String> value : valuesByKey.values()) {
            count += value.size();
        }
        distinctValues = count;

        if (listener != null) {
            final Update update = cache.reset();
            update.changed = true;
            listener.onUpdate(this, update);
        }
    }
}
