package pl.renrarex.procesy5.layer.wms;

import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.layer.BoundingBox;

/**
 * Immutable holder for one layer's properties. Arrays are stored as passed, not copied.
 * WmsLayer.applyLayerData accepts it only when title, name, crsNames, projection and srsList are
 * set.
 */
public final class LayerData {

	public final String name, title, subtitle, abstractText;
	public final String[] crsNames;
	public final Envelope projection;
	public final BoundingBox[] srsList;
	public final int level, index;

	public LayerData(String name, int index, int level, String title, String subtitle, String abstractText,
			String[] crsNames, Envelope projection, BoundingBox[] srsList) {
		this.name = name;
		this.index = index;
		this.level = level;
		this.title = title;
		this.subtitle = subtitle;
		this.abstractText = abstractText;
		this.crsNames = crsNames;
		this.projection = projection;
		this.srsList = srsList;
	}

}
