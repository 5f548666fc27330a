/*
 * Shows TableInfo layers as checkable rows, reading entries from the list it was given, optionally
 * through an index list so a filter narrows rows without copying entries. Check state lives on
 * each PageEntry, while the highlight is the single selectedLayer, compared by identity. onClick
 * updates only the tapped view, whereas selectLayer redraws every row.
 */
package pl.renrarex.procesy5.filter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.TableInfo;

/**
 * WFS layer list of WfsFragment, the counterpart of SelectionAdapter. When filteredIndices is set,
 * row positions map through it into items. A tap toggles the check of a selectable entry and asks
 * the listener to make its layer the selected one.
 */
public final class PageEntries extends RecyclerView.Adapter implements View.OnClickListener {

    public interface Listener {
        void onLayerChanged(TableInfo layer);

        void onLayerPicked(TableInfo layer);
    }

    public static final class PageEntry {
        public TableInfo layer;
        boolean checked;
        /**
         * Set to true in the constructor; when false, a tap leaves checked unchanged but still
         * reports the layer, and the row is bound as not activated.
         */
        boolean selectable;

        PageEntry(TableInfo layer) {
            this.layer = layer;
            this.selectable = true;
        }
    }

    final class EntryHolder extends RecyclerView.ViewHolder {
        final CheckedTextView checkedText;

        EntryHolder(View view) {
            super(view);
            view.setClickable(true);
            // The inflated row itself must be a CheckedTextView, since it is cast directly.
            checkedText = (CheckedTextView) view;
        }
    }

    ArrayList<PageEntry> items;
    /**
     * Null means no filter; otherwise each element is an index into items.
     */
    ArrayList<Integer> filteredIndices;
    private final Listener listener;
    final String serviceKey;
    private TableInfo selectedLayer;

    PageEntries(RecyclerView recyclerView, ArrayList<PageEntry> items, Listener listener, String serviceKey) {
        // Only these two are checked; listener may be null since every call to it is guarded, and
        // serviceKey is stored as given.
        if (recyclerView == null || items == null) {
            throw new IllegalArgumentException("Adapter arguments must not be null.");
        }
        this.items = items;
        this.listener = listener;
        this.serviceKey = serviceKey;
    }

    /**
     * Counts all entries, unlike getItemCount: with 10 items and filter {1, 4}, this gives 10 and
     * getItemCount gives 2.
     */
    final int getEntryCount() {
        return items.size();
    }

    private PageEntry entryAt(int position) {
        // Example: with filteredIndices {3, 7}, position 1 reads items.get(7).
        return items.get(filteredIndices == null ? position : filteredIndices.get(position));
    }

    @Override
    public final int getItemCount() {
        return filteredIndices == null ? items.size() : filteredIndices.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checked, parent, false);
        view.setOnClickListener(this);
        return new EntryHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntryHolder entryHolder = (EntryHolder) holder;
        PageEntry entry = entryAt(position);
        entryHolder.checkedText.setText(entry.layer.getDisplayName());
        entryHolder.checkedText.setChecked(entry.checked);
        entryHolder.itemView.setActivated(entry.selectable);
        // Reference comparison, so only the exact TableInfo passed to selectLayer highlights a
        // row.
        entryHolder.itemView.setSelected(entry.layer == selectedLayer);
    }

    /**
     * Null shows every item, an empty list shows no rows.
     */
    final void applyFilter(ArrayList<Integer> indices) {
        // Nothing is redrawn here, so the caller must notify the adapter after changing the
        // filter.
        filteredIndices = indices;
    }

    /**
     * Marks the layer's row as selected (null clears it), redraws and reports it to onLayerPicked.
     */
    final void selectLayer(TableInfo layer) {
        selectedLayer = layer;
        // Full redraw, since the row of the previously selected layer is not tracked.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onLayerPicked(layer);
        }
    }

    @Override
    public final void onClick(View view) {
        // A negative position means the view is no longer bound to a row, so the tap is ignored.
        int position = RecyclerView.getChildAdapterPosition(view);
        if (position >= 0) {
            PageEntry entry = entryAt(position);
            if (entry.selectable) {
                // The view is updated directly, so the change shows without rebinding the row.
                entry.checked = !entry.checked;
                ((CheckedTextView) view).setChecked(entry.checked);
            }
            // Reported even for entries that are not selectable, whose check did not change.
            if (listener != null) {
                listener.onLayerChanged(entry.layer);
            }
        }
    }
}
