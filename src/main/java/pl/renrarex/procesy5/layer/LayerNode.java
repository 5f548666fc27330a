/*
 * Abstract base for entries of the layer tree, with an id fixed at construction, visibility and
 * expansion flags, and a parent link that LayerGroup.insertChild sets.
 */
package pl.renrarex.procesy5.layer;

import android.graphics.drawable.Drawable;

public abstract class LayerNode {

	public LayerGroup parent = null;

	public final int layerId;
	public boolean visible  = true;
	public boolean expanded = false;

	private static int idCounter = -1;

	public LayerNode(final int initId) {
		this.layerId = initId;
	}

	public abstract boolean isSelectable();

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract String getDescription();

	public abstract Drawable getIcon();
	public abstract void setTitle(final String name);
	public abstract void setSubtitle(final String name);
	public abstract void setDescription(final String name);
	public abstract String getName();
	public abstract String getLabel();

	/**
	 * Pre-increment from -1, so the first id returned is 0.
	 */
	public static int nextId() {
		return ++idCounter;
	}
}
