/*
 * Keeps layer item lists per source key in one static map shared by all callers, and tells the
 * registered listeners after every store, passing them the whole map.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.filter.SelectionAdapter.Item;

public final class LayerCache
{
    private final static HashMap<String, ArrayList<Item>> layersByKey;
    private final static ArrayList<LayerCacheListener> listeners;
    
    static ArrayList<Item> getLayers(final String key) {
        // A key that is missing or mapped to null gets a fresh empty list, which is stored, so
        // listeners hear about it too.
        ArrayList<Item> result = LayerCache.layersByKey.get(key);
        if (result == null) {
            result = new ArrayList<>();
            putLayers(key, result);
        }
        return result;
    }
    
    public static HashMap<String, ArrayList<Item>> getCache() {
        return LayerCache.layersByKey;
    }
    
    static void putLayers(final String key, final ArrayList<Item> newLayers) {
        LayerCache.layersByKey.put(key, newLayers);
        // Starts at -1 because the condition pre-increments; each listener is called once per
        // store.
        for (int i = -1; ++i < LayerCache.listeners.size(); LayerCache.listeners.get(i).onCacheChanged(LayerCache.layersByKey)) {}
    }
    
    public static void addListener(final LayerCacheListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !LayerCache.listeners.contains(listener)) {
            LayerCache.listeners.add(listener);
        }
    }
    
    public static void removeListener(final LayerCacheListener listener) {
        LayerCache.listeners.remove(listener);
    }
    
    static {
        layersByKey = new HashMap<>(2);
        listeners = new ArrayList<>(1);
    }
    
    public interface LayerCacheListener
    {
        void onCacheChanged(final HashMap<String, ArrayList<Item>> layersByKey);
    }
}
