/*
 * Lists layers as checkable rows, optionally through a filter, and records which ones the user
 * checks. items holds every Item. When filteredIndices is set, each display position is mapped
 * through it to an index in items, and getItemCount, onBindViewHolder and onClick all apply that
 * same mapping. Taps toggle the row and copy the state into its Item, and setItems replaces the
 * contents and clears the filter.
 */
package pl.renrarex.procesy5.filter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.wms.LayerData;

public final class SelectionAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public static final class Item {

        public LayerData data;
        boolean checked;
        /**
         * Mirrored onto the row's activated state, which onClick requires before a row can become
         * checked.
         */
        boolean activated;

        Item(LayerData data, boolean activated) {
            this.data = data;
            this.checked = false;
            this.activated = activated;
        }
    }

    private final RecyclerView recyclerView;
    /**
     * Set once, and setItems refills this same list, so a list passed to the constructor is
     * changed in place.
     */
    final ArrayList<Item> items;
    /**
     * Null shows all items in order. Otherwise entry i is the index in items shown at position i,
     * so [2, 5] shows items 2 and 5 as rows 0 and 1.
     */
    ArrayList<Integer> filteredIndices;

    SelectionAdapter(RecyclerView recyclerView, ArrayList<Item> items) {
        if (recyclerView == null || items == null) {
            throw new IllegalArgumentException("Adapter arguments must not be null.");
        }
        this.recyclerView = recyclerView;
        this.items = items;
    }

    final class ItemHolder extends RecyclerView.ViewHolder {
        final CheckedTextView checkedText;
        Item item;

        ItemHolder(View view) {
            super(view);
            view.setClickable(true);
            checkedText = (CheckedTextView) view;
        }
    }

    @Override
    public final int getItemCount() {
        return filteredIndices == null? items.size() : filteredIndices.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_checked, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        int dataPosition = filteredIndices == null? position : filteredIndices.get(position);
        Item item = items.get(dataPosition);
        itemHolder.item = item;

        String itemTitle = item.data.title;
        // Null or empty titles are shown in brackets, as "[null]" or "[]".
        itemHolder.checkedText.setText(TextUtils.isEmpty(itemTitle) ? "[" + itemTitle + "]" : itemTitle);
        itemHolder.checkedText.setChecked(item.checked);
        itemHolder.itemView.setActivated(item.activated);
        if(!itemHolder.itemView.hasOnClickListeners())
        itemHolder.itemView.setOnClickListener(this);
    }

    /**
     * The new items are copied into the existing list and the filter is dropped. The RecyclerView
     * is not notified here, so the caller has to refresh it.
     */
    final void setItems(ArrayList<Item> items) {
        this.items.clear();
        if (items!=null) {
            this.items.addAll(items);
        }
        this.filteredIndices = null;
    }

    @Override
    public final void onClick(View view) {
        CheckedTextView textView = (CheckedTextView) view;
        // The view is toggled first and the new state is then copied to the item, so a later
        // rebind shows the same value. A row that is not activated (the host can't add its layer)
        // can only be unchecked.
        boolean newCheckState = !textView.isChecked() && view.isActivated();
        textView.setChecked(newCheckState);

        int position = RecyclerView.getChildAdapterPosition(view);
        if (position>=0) {
            // Uses the same position mapping as onBindViewHolder, so the tap updates the Item that
            // the row shows.
            int dataPosition = filteredIndices == null? position : filteredIndices.get(position);
            Item item = items.get(dataPosition);
            item.checked = newCheckState;
        }
    }
}
