/*
 * Represents one map-service layer in the layer tree and fills its fields from a LayerData record
 * through applyLayerData, which also picks the selected coordinate system from the record's
 * bounding boxes. A name already held in selectedSrsName is tried first, then the listed system
 * ranked highest in KNOWN_SRS, then the first non-null entry. The node's title, subtitle and
 * description accessors are served by the title, subtitle and url fields.
 */
package pl.renrarex.procesy5.layer.wms;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import org.apache.commons.lang3.ArrayUtils;

import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.LayerNode;

public final class WmsLayer extends LayerNode {

	//coordinate systems in order of preference, most preferred first
	private final static String[] KNOWN_SRS = new String[] {
		"EPSG:3857", "EPSG:32634",
		"EPSG:2177", "EPSG:2176", "EPSG:2178", "EPSG:2179", "EPSG:2180",
		"EPSG:4326", "CRS:84",
	};

	public LayerData layerData;
	public String[] crsNames;
	public BoundingBox selectedSrs;
	public Envelope geographicBounds;
	public BoundingBox[] srsList;
	public int index, parentLayerId;
	public final Drawable icon;

	public String url = "", title = "", subtitle = "";
	public String abstractText, selectedSrsName;

	/**
	 * With null data applyLayerData only resets fields, so url, title and subtitle stay empty
	 * until a caller sets them.
	 */
	public WmsLayer(int id, LayerData data, Drawable icon) {
		super(id);
		applyLayerData(data);
		this.icon = icon;
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return "";
	}

	@Override
	public void setSubtitle(String s) {
		title = s;
	}

	@Override
	public String getTitle() {
		return subtitle;
	}

	@Override
	public void setTitle(String s) {
		subtitle = s;
	}

	@Override
	public String getDescription() {
		return url;
	}

	@Override
	public void setDescription(String s) {
		title = s;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Returns false and changes nothing when data lacks title, name, crsNames, geographicBounds or
	 * srsList. Null data resets the other fields to defaults but keeps url and title.
	 */
	public boolean applyLayerData(LayerData data) {
		if(data != null) {
			if(TextUtils.isEmpty(data.title) || TextUtils.isEmpty(data.url)
					|| data.crsNames == null || data.geographicBounds == null
					|| data.srsList == null) {
				return false;
			}
			url = data.url;
			title = data.title;
		}
		layerData = data;
		crsNames = data == null ? null : data.crsNames;
		index = data == null ? -1 : data.index;
		parentLayerId = data == null ? -1 : data.parentLayerId;
		geographicBounds = data == null ? null : data.geographicBounds;
		srsList = data == null ? null : data.srsList;
		subtitle = data == null ? "" : data.subtitle;
		// An empty subtitle falls back to the title, which for null data is the title kept from
		// before.
		if(TextUtils.isEmpty(subtitle)) {
			subtitle = title;
		}
		abstractText = data == null ? "" : data.abstractText;
		int size = srsList == null ? 0 : srsList.length;
		// A name set before this call, as LayerReader does from a CRS element, wins when the new
		// list contains it.
		if(size > 0 && !selectSrsByName(selectedSrsName)) {
			//pick the listed SRS that comes first in KNOWN_SRS, else the first one that is not null
			int best = KNOWN_SRS.length, bestIndex = -1;
			for(int i = 0; i < size; i++) {
				BoundingBox bbox = srsList[i];
				if(bbox == null) {
					continue;
				}
				if(bestIndex < 0) {
					bestIndex = i;
				}
				int n = ArrayUtils.indexOf(KNOWN_SRS, bbox.crs);
				if(n >= 0) {
					// Index 0 is the top preference, so the scan can stop at once.
					if(n == 0) {
						best = 0;
						bestIndex = i;
						break;
					}
					if(n < best) {
						best = n;
						bestIndex = i;
					}
				}
			}
			if(bestIndex >= 0) {
				selectSrs(srsList[bestIndex]);
			}
		}
		return true;
	}

	private void selectSrs(BoundingBox bbox) {
		selectedSrs = bbox;
		selectedSrsName = bbox.crs;
	}

	/**
	 * Matches crs exactly and case-sensitively; an empty code or no match returns false and leaves
	 * the selection unchanged.
	 */
	public boolean selectSrsByName(String code) {
		if(!TextUtils.isEmpty(code)) {
			int size = srsList == null ? 0 : srsList.length;
			for(int i = 0; i < size; i++)
			{
				BoundingBox srs = srsList[i];
				if(srs != null && srs.crs.equals(code)) {
					selectSrs(srs);
					return true;
				}
			}
		}
		return false;
	}

	public String getSrsName() {
		return selectedSrs == null ? null : selectedSrs.crs;
	}

}
