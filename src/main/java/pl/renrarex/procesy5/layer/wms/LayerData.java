package pl.renrarex.procesy5.layer.wms;

import pl.renrarex.procesy5.geo.Envelope;

/**
 * Immutable holder for one layer's properties. Arrays are stored as passed, not copied.
 * WmsLayer.applyLayerData accepts it only when title, name, layerNames, projection and srsList are
 * set.
 */
public final class LayerData {

	public final String name, title, subtitle, abstractText;
	public final String[] layerNames;
	public final Envelope projection;
	public final pl.renrarex.procesy5.layer.BoundingBox[] srsList;
	public final int level, index;

	public LayerData(String name, int index, int level, String title, String subtitle, String abstractText,
			String[] layerNames, Envelope projection, pl.renrarex.procesy5.layer.BoundingBox[] srsList) {
		this.name = name;
		this.index = index;
		this.level = level;
		this.title = title;
		this.subtitle = subtitle;
		this.abstractText = abstractText;
		this.layerNames = layerNames;
		this.projection = projection;
		this.srsList = srsList;
	}

}
