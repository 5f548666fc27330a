package pl.renrarex.procesy5.layer;

import pl.renrarex.procesy5.model.Counts;

/**
 * Klasa nasłuchująca zmianie obwiedni obiektu przechowującego je.
 */
public interface BoundsListener {

	/**
	 * previousExtent is a copy, but newExtent is the sending group's live extent, which later
	 * changes will modify.
	 */
	public void onExtentChanged(final LayerGroup layerGrp, final Counts previousExtent, final Counts newExtent);
}
