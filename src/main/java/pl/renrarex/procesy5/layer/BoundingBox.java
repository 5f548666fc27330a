/*
 * Immutable rectangle given by its minimum and maximum coordinates plus a coordinate reference
 * system name. The constructor refuses a null or empty CRS with IllegalArgumentException, and
 * toString prints all five values.
 */
package pl.renrarex.procesy5.layer;

import android.text.TextUtils;

/**
 * Ramka ograniczająca.
 */
public final class BoundingBox {
	public final double minX;
	public final double minY;
	public final double maxX;
	public final double maxY;
	public final String crs;

	public BoundingBox(final double minx, final double miny, final double maxx, final double maxy, final String crs) {
		if (TextUtils.isEmpty(crs)) {
			throw new IllegalArgumentException("CRS cannot be empty.");
		}
		this.minX = minx;
		this.minY = miny;
		this.maxX = maxx;
		this.maxY = maxy;
		this.crs = crs;
	}

	@Override
	public final String toString() {
		// 68 is only a starting capacity; the builder grows if the numbers print longer.
		return new StringBuilder(68)
				.append("minX: ")
				.append(minX)
				.append(", minY: ")
				.append(minY)
				.append(", maxX: ")
				.append(maxX)
				.append(", maxY: ")
				.append(maxY)
				.append(", CRS: ")
				.append(crs)
				.toString();
	}
}
