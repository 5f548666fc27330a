/*
 * Shows a list of text entries as checkable rows and keeps each entry's checked flag in step with
 * taps. The owner fills items with Entry objects, and the RecyclerView sizes the list through
 * getItemCount and binds each row's text and check mark from its Entry. Every row shares this
 * adapter as its click listener. A tap toggles the view, writes the new state back into the Entry
 * at that row's adapter position and then notifies the optional OnChangeListener.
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

final class CheckListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    interface OnChangeListener {
        void onChanged();
    }

    static final class Entry {
        public String text;
        boolean checked;

        Entry(String text, boolean checked) {
            this.text = text;
            this.checked = checked;
        }
    }

    final class EntryHolder extends RecyclerView.ViewHolder {
        final CheckedTextView checkedText;
        Entry entry;

        EntryHolder(View view) {
            super(view);
            view.setClickable(true);
            checkedText = (CheckedTextView) view;
        }
    }

    private final RecyclerView recyclerView;
    private OnChangeListener listener;
    /**
     * May be null, which getItemCount reports as zero rows and onBindViewHolder leaves unbound.
     */
    ArrayList<Entry> items;

    CheckListAdapter(RecyclerView recyclerView, OnChangeListener listener) {
        if (recyclerView == null) {
            throw new IllegalArgumentException("Adapter arguments must not be null.");
        }
        this.recyclerView = recyclerView;
        this.listener = listener;
    }


    @Override
    public final int getItemCount() {
        return items == null? 0 : items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_checked, parent, false);
        return new EntryHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EntryHolder entryHolder = (EntryHolder) holder;
        if (items!=null) {
            Entry entry = items.get(position);
            entryHolder.entry = entry;

            // Null or empty text is shown wrapped in brackets: null gives "[null]" and "" gives
            // "[]".
            entryHolder.checkedText.setText(TextUtils.isEmpty(entry.text) ? "[" + entry.text + "]" : entry.text);
            entryHolder.checkedText.setChecked(entry.checked);
            // Recycled views keep their listener, so it is set only once per view, and this
            // adapter handles clicks for all rows.
            if(!entryHolder.itemView.hasOnClickListeners())
            entryHolder.itemView.setOnClickListener(this);
        }
    }

    @Override
    public final void onClick(View view) {
        CheckedTextView textView = (CheckedTextView) view;
        // The view's own check state, not the Entry, decides the toggle, and the Entry is then
        // updated to match it.
        boolean newCheckState = !textView.isChecked();
        textView.setChecked(newCheckState);

        int position = RecyclerView.getChildAdapterPosition(view);
        // A negative position means the view no longer has an adapter position, so no Entry is
        // written and the listener is not called.
        if (position>=0) {
            Entry entry = items.get(position);
            entry.checked = newCheckState;

            // The listener is optional and is told only that something changed, not which entry.
            if (listener!=null)  {
                listener.onChanged();
            }
        }
    }
}
