/*
 * Holds an extent as a coordinate array and turns it into a comma-and-space separated argument
 * string, or null when no array was given.
 */
package pl.renrarex.procesy5.layer;

import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * Klasa reprezentująca obwiednię zapisywaną jako ciąg liczb dziesiętnych rozdzielonych przecinkami.
 */
public final class Bounds {

	/**
	 * Stored as passed in, so later changes to the caller's array show up in toArgs.
	 */
	public final double[] coords;

	public Bounds(final double[] extent) {
		this.coords = extent;
	}

	public final String toArgs() {
		String coordArgs = null;
		final double[] extent = this.coords;
		if (extent != null) {
			final StringBuilder builder = new StringBuilder(80);
			final boolean dotDecimal = "0.1".contains(".");
			// Reads indexes 0 to 3 only, so the array needs at least four values; for example
			// {1.5, 2, 3, 4} becomes "1.5, 2.0, 3.0, 4.0".
			builder.append(dotDecimal ?	extent[0] : ParseUtils.formatDouble(extent[0])).append(", ")
					.append(dotDecimal ?	extent[1] : ParseUtils.formatDouble(extent[1])).append(", ")
					.append(dotDecimal ?	extent[2] : ParseUtils.formatDouble(extent[2])).append(", ")
					.append(dotDecimal ?	extent[3] : ParseUtils.formatDouble(extent[3]));
			coordArgs		= builder.toString();
		}
		return coordArgs;
	}
}
