/*
 * Records which layer each running request belongs to, keyed by request id. Registering or
 * removing a request also sets or clears the layer's loading flag and refreshes the activity's
 * layer list.
 */
package pl.renrarex.procesy5.layers;

import android.util.SparseArray;

import java.util.ArrayList;

import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.net.RequestManager;

public final class LayerCache {
	public final FeatureLoader loader;
	private final MainActivity activity;

	private final SparseArray<LayerNode> layers = new SparseArray<>(64);

	public LayerCache(MainActivity activity) {
		this.activity = activity;
		this.loader = new FeatureLoader(activity, this);
	}

	final void addLayer(int requestId, TimelineModel layer) {
		layers.put(requestId, layer);
		layer.loading = true;
		activity.refreshLayers();
	}

	/**
	 * Returns false and changes nothing when the id maps to another layer or to nothing.
	 */
	final boolean removeLayer(int requestId, TimelineModel layer) {
		if (layers.get(requestId) == layer) {
			layers.remove(requestId);
			layer.loading = false;
			activity.refreshLayers();
			return true;
		}
		return false;
	}

	public final boolean hasLayers() {
		return layers.size() > 0;
	}

	/**
	 * Ids are stored from the end of indexes backwards, so the filled part runs from count to the
	 * end. For example, three models with two running requests fill indexes[2] and indexes[1],
	 * leave count at 1, and cancel those two.
	 */
	public final void removeLayers(ArrayList<LayerNode> timelineModels) {
		int count = timelineModels.size();
		if (count > 0) {
			int i, length;
			int[] indexes = new int[count];
			for (i = layers.size() - 1; i >= 0; i--) {
				if (timelineModels.contains(layers.valueAt(i))) {
					indexes[--count] = layers.keyAt(i);
					if (count == 0) break;
				}
			}
			for (i = count, length = indexes.length; i < length; i++) {
				RequestManager.cancel(indexes[i]);
			}
		}
	}
}
