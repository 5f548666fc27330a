/*
 * Builds a TableStruct for each server and layer and memoizes it. It combines TypeCache columns,
 * CapabilityCache layer info and the sort options held by EntryPruner. Nothing is fetched here: if
 * the columns or the layer info are missing, it returns null and caches nothing, so both requests
 * must have finished first.
 */
package pl.renrarex.procesy5.cache;

import android.text.TextUtils;

import java.util.HashMap;

import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TableStructBuilder;
import pl.renrarex.procesy5.cache2.EntryPruner;

public final class FeatureCache
{
	/**
	 * Server key, then layer fullName, then the built struct.
	 */
	private static final HashMap<String, HashMap<String, TableStruct>> cache = new HashMap<>();

	public static TableStruct getLayerInfo(final String serverKey, final String layerName) {
		HashMap<String, TableStruct> structs = cache.get(serverKey);
		TableStruct struct = null;
		if (structs == null) {
			// The per-server map is created on first lookup, even if the build below fails.
			cache.put(serverKey, (structs = new HashMap<String, TableStruct>()));
		} else {
			struct = structs.get(layerName);
		}
		if (struct == null) {
			final Column[] attributes = TypeCache.getCachedTypes(serverKey, layerName);
			final TableInfo info = CapabilityCache.getLayer(serverKey, layerName);
			if (attributes != null && info != null) {
				// Sort options are optional; a missing server or layer passes null options to the
				// builder.
				final HashMap<String, SortMap> sortMaps = EntryPruner.getInstance().entries.get(serverKey);
				final SortMap options = sortMaps != null ? sortMaps.get(layerName) : null;
				if ((struct = TableStructBuilder.buildStruct(info, attributes, options)) != null) {
					if (!TextUtils.isEmpty(serverKey)) {
						structs = cache.get(serverKey);
						if (structs == null) {
							cache.put(serverKey, (structs = new HashMap<String, TableStruct>()));
						}
						// Stored under struct.info.fullName, and only for a non-empty server key. Empty
						// keys rebuild on every call.
						structs.put(struct.info.fullName, struct);
					}
				}
			}
		}
		return struct;
	}

	/**
	 * Clears only the built structs; TypeCache and CapabilityCache keep their data.
	 */
	public static void clear() {
		cache.clear();
	}
}
