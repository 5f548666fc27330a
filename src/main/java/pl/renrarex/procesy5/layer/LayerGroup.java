/*
 * Tree node that sums the extents of its direct children and keeps that sum current as they
 * change. Children that are TimelineModel or LayerGroup are subscribed to on insertion, and both
 * kinds of change callback go through updateExtent. updateExtent applies the difference to this
 * group's extent and notifies the group's own BoundsListeners, so a change climbs group by group
 * to the root. insertChild adds a child's extent and removeChild subtracts it, each reporting a
 * snapshot of the old extent together with the live new one.
 */
package pl.renrarex.procesy5.layer;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import pl.renrarex.procesy5.model.Counts;
import pl.renrarex.procesy5.model.TimelineModel;

/**
 * Grupy warstw
 */
public final class LayerGroup extends LayerNode
		implements TimelineModel.ScrollListener, BoundsListener {

	/**
	 * Holds children of any LayerNode type; only TimelineModel and LayerGroup children take part
	 * in the extent sum.
	 */
	public final ArrayList<LayerNode> children = new ArrayList<LayerNode>();
	public String name;
	private final Drawable icon;
	public Bounds bounds;
	/**
	 * Running sum of the children's extents; it is changed in place and passed by reference to
	 * listeners as the new value, so a listener that keeps it must copy it.
	 */
	public final Counts extent;
	/**
	 * A parent group lands here when this group is inserted into it, which is how changes travel
	 * upward.
	 */
	private final ArrayList<BoundsListener> listeners = new ArrayList<BoundsListener>(1);

	private static int instanceCounter = 0;

	public LayerGroup(final int layerId, final String title, final Drawable icon) {
		super(layerId);
		this.name = title;
		this.icon = icon;
		this.extent = new Counts();
	}

	public final void insertChild(final int index, final LayerNode child) {
		// An index outside 0..size is ignored and nothing changes.
		if (index >= 0 && index <= children.size()) {
			// A child that is already present is only moved. Its subscriptions and extent have
			// already been counted and are not added again. Taken out, it leaves one place fewer, so
			// an index equal to the old size puts it last.
			final boolean isReorder = children.remove(child);
			children.add(Math.min(index, children.size()), child);
			// <editor-fold defaultstate="collapsed" desc="set parent">
			if (!isReorder) {
				child.parent = this;
				if (child instanceof TimelineModel) {
					// Subskrybuj, aby dostawać najnowsze wartości
					final TimelineModel timeline = ((TimelineModel) child);
					timeline.addScrollListener(this);
					final Counts counts = timeline.scrollState;
					if (counts.isNonZero()) {
						// The copy is taken before add so listeners get the old value apart from
						// the changed one.
						final Counts previous = new Counts(this.extent);
						this.extent.add(counts, false);
						// Przekaż wartości
						notifyListeners(previous, this.extent);
					}
				} else if (child instanceof LayerGroup) {
					final LayerGroup group = ((LayerGroup)child);
					group.addListener(this);
					final Counts counts = group.extent;
					if (counts.isNonZero()) {
						final Counts previous = new Counts(this.extent);
						this.extent.add(counts, false);
						// Przekaż wartości
						notifyListeners(previous, this.extent);
					}
				}
			}
			// </editor-fold>
		}
	}

	/**
	 * Only unsubscribes and subtracts the child's extent; the children list and the child's parent
	 * field are not touched here. The subtraction is skipped when the child's extent is zero.
	 */
	public final void removeChild(final LayerNode child) {
		if (child instanceof TimelineModel) {
			// Zrezygnuj z subskrybowania, aby nie dostawać najnowszych wartości
			final TimelineModel timeline = ((TimelineModel) child);
			timeline.removeScrollListener(this);
			final Counts counts = timeline.scrollState;
			if (counts.isNonZero()) {
				// Odejmij obwiednię dziecka
				final Counts previous = new Counts(this.extent);
				this.extent.subtract(counts, true);
				// Przekaż wartości
				notifyListeners(previous, this.extent);
			}
		} else if (child instanceof LayerGroup) {
			// Zrezygnuj z subskrybowania, aby nie dostawać najnowszych wartości
			final LayerGroup group = ((LayerGroup)child);
			group.removeListener(this);
			final Counts counts = group.extent;
			if (counts.isNonZero()) {
				// Odejmij obwiednię dziecka
				final Counts previous = new Counts(this.extent);
				this.extent.subtract(counts, true);
				// Przekaż wartości
				notifyListeners(previous, this.extent);
			}
		}
	}

	public final void addListener(final BoundsListener listener) {
		// Duplicates by equals are ignored, so a parent is notified once per change even if added
		// twice.
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public final void removeListener(final BoundsListener listener) {
		this.listeners.remove(listener);
	}

	private void notifyListeners(final Counts previousExtent, final Counts newExtent) {
		// A callback must not add or remove listeners on this group: changing the ArrayList during
		// this loop throws ConcurrentModificationException.
		for (final BoundsListener listener : this.listeners) {
			listener.onExtentChanged(this, previousExtent, newExtent);
		}
	}

	@Override
	public final void onScroll(final TimelineModel timeline, final Counts previousExtent, final Counts newExtent) {
		updateExtent(previousExtent, newExtent);
	}

	@Override
	public final void onExtentChanged(final LayerGroup layerGrp, final Counts previousExtent, final Counts newExtent) {
		updateExtent(previousExtent, newExtent);
	}

	// Dodaje do obwiedni grupy różnicę między nową a poprzednią obwiednią dziecka
	private void updateExtent(final Counts previous, final Counts current) {
		// The difference is computed on a copy so neither the child's previous nor its current
		// object is altered.
		final Counts diff = new Counts(current);
		diff.subtract(previous, false);
		final Counts before = new Counts(this.extent);
		this.extent.add(diff, true);
		// Przekaż wartości
		notifyListeners(before, this.extent);
	}

	public final int indexOfChild(final LayerNode child) {
		return this.children.indexOf(child);
	}

	/**
	 * Pre-increment from 0, so the first call returns 1 and the next 2.
	 */
	public static int nextInstance() {
		return ++instanceCounter;
	}
	@Override
	public final String getTitle() {
		return this.name;
	}

	@Override
	public final boolean isSelectable() {
		return true;
	}

	@Override
	public final Drawable getIcon() {
		return this.icon;
	}

	@Override
	public final void setTitle(final String name) {
		this.name = name;
	}

	/**
	 * setTitle, setSubtitle and setDescription all write the single name field, so the last call
	 * decides what getTitle, getName and getLabel return.
	 */
	@Override
	public final void setSubtitle(final String str) {
		this.name = str;
	}

	@Override
	public final String getSubtitle() {
		return "";
	}

	@Override
	public final void setDescription(final String str) {
		this.name = str;
	}

	@Override
	public final String getDescription() {
		return "";
	}

	@Override
	public final String getName() {
		return this.name;
	}

	@Override
	public final String getLabel() {
		return this.name;
	}
}
