package pl.renrarex.procesy5.layer;

import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * Klasa reprezentująca obwiednię zapisywaną jako ciąg liczb dziesiętnych rozdzielonych przecinkami.
 */
public final class Bounds {

	public final double[] coords;

	public Bounds(final double[] extent) {
		this.coords = extent;
	}

	/**
	 * Returns null when coords is null. Otherwise coords needs at least four values, written as
	 * "a, b, c, d".
	 */
	public final String toArgs() {
		String coordArgs = null;
		final double[] extent = this.coords;
		if (extent != null) {
			final StringBuilder exBuff = new StringBuilder(80);
			final boolean locIsPl = "0.1".contains(".");
			exBuff.append(locIsPl ?	extent[0] : ParseUtils.formatDouble(extent[0])).append(", ")
					.append(locIsPl ?	extent[1] : ParseUtils.formatDouble(extent[1])).append(", ")
					.append(locIsPl ?	extent[2] : ParseUtils.formatDouble(extent[2])).append(", ")
					.append(locIsPl ?	extent[3] : ParseUtils.formatDouble(extent[3]));
			coordArgs		= exBuff.toString();
		}
		return coordArgs;
	}
}
