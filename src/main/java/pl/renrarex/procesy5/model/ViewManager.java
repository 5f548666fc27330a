/*
 * Keeps one ViewSlot per TimelineModel. Each slot holds three views made together: a LinearCursor,
 * the PagedResults, and a PagedCursor built on those results. slotFor and resultsFor create and
 * register a slot on first use. putSlot with null removes a slot and notifies the listeners.
 */
package pl.renrarex.procesy5.model;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;

public final class ViewManager {

	public interface SlotListener {
		void onSlotRemoved(final ViewSlot slot);
	}

	public static final class ViewSlot {
		public int selected = 0;
		public final TimelineModel cursorQuery;
		public final Pageable[] views;

		ViewSlot(TimelineModel cursorQuery, Pageable[] views) {
			this.cursorQuery = cursorQuery;
			this.views = views;
		}

		public final Pageable getSelectedView() {
			return selected >= 0? views[selected] : null;
		}

		/**
		 * Out-of-range indexes are ignored and keep the current selection.
		 */
		public final void select(int index) {
			selected = index < 0 || index >= views.length? selected : index;
		}
	}

	/**
	 * Read from app resources at class load, so App.instance must already be set.
	 */
	private static final String FETCHED_TITLE = App.instance.getString(R.string.title_fetched_view);
	private static final String ADDED_TITLE = App.instance.getString(R.string.title_added_view);
	private static final String SYNC_TITLE = App.instance.getString(R.string.title_synch_view);

	public final ArrayList<SlotListener> listeners = new ArrayList<SlotListener>(1);
	public final HashMap<TimelineModel, ViewSlot> slots = new HashMap<TimelineModel, ViewSlot>();

	private Pageable[] viewsFor(TimelineModel query) {
		final ViewSlot slot = slots.get(query);
		return slot == null? null : slot.views;
	}

	public final PagedResults findResults(TimelineModel query) {
		Pageable[] views = viewsFor(query);
		// views[1] is the PagedResults that createSlot puts there; null when the query has no
		// slot.
		return views == null? null : (PagedResults) views[1];
	}

	/**
	 * Null removes the slot and passes it to each listener. A non-null slot replaces any existing
	 * one without notice.
	 */
	public final void putSlot(TimelineModel query, ViewSlot viewSlot) {
		if (viewSlot == null) {
			viewSlot = slots.remove(query);
			if (viewSlot != null && listeners.size() > 0) {
				for(SlotListener l : listeners) {
					l.onSlotRemoved(viewSlot);
				}
			}
		} else {
			slots.put(query, viewSlot);
		}
	}

	public final PagedResults resultsFor(TimelineModel query) {
		Pageable[] views = viewsFor(query);
		if (views == null) {
			ViewSlot viewSlot = slotFor(query);
			views = viewSlot.views;
			putSlot(query, viewSlot);
		}
		return (PagedResults) views[1];
	}

	public final ViewSlot slotFor(TimelineModel query) {
		if (query == null) return null;
		ViewSlot viewSlot = slots.get(query);
		return viewSlot == null? createSlot(query) : viewSlot;
	}

	/**
	 * results is registered as a bind listener before the PagedCursor wraps it. The new slot is
	 * stored at once and replaces any existing slot for the query.
	 */
	public final ViewSlot createSlot(TimelineModel query) {
		final Pageable[] views = new Pageable[3];
		views[0] = new LinearCursor(FETCHED_TITLE, query);
		final PagedResults results = new PagedResults(ADDED_TITLE, query);
		views[1] = results;
		query.addBindListener(results);
		views[2] = new PagedCursor(SYNC_TITLE, query, results);
		final ViewSlot viewSlot = new ViewSlot(query, views);
		putSlot(query, viewSlot);
		return viewSlot;
	}
}
