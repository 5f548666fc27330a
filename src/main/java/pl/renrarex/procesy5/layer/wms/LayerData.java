package pl.renrarex.procesy5.layer.wms;

import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.layer.BoundingBox;

/**
 * Immutable holder for one layer's properties. Arrays are stored as passed, not copied.
 * WmsLayer.applyLayerData accepts it only when title, url, crsNames, geographicBounds and
 * srsList are set.
 */
public final class LayerData {

	public final String url, title, subtitle, abstractText;
	public final String[] crsNames;
	public final Envelope geographicBounds;
	public final BoundingBox[] srsList;
	public final int parentLayerId, index;

	public LayerData(String url, int index, int parentLayerId, String title, String subtitle, String abstractText,
			String[] crsNames, Envelope geographicBounds, BoundingBox[] srsList) {
		this.url = url;
		this.index = index;
		this.parentLayerId = parentLayerId;
		this.title = title;
		this.subtitle = subtitle;
		this.abstractText = abstractText;
		this.crsNames = crsNames;
		this.geographicBounds = geographicBounds;
		this.srsList = srsList;
	}

}
