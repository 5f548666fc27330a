/*
 * Backs the column list of a dialog by reading the layout's columns through the caller's order and
 * visible arrays, which are stored as given rather than copied, so the caller's later changes show
 * on the next rebind. Clicks go straight to the RowClickListener with the tapped view, and
 * selectRow keeps at most one row highlighted.
 */
package pl.renrarex.procesy5.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.TableStruct;

/**
 * Rows of ColumnsDialog: row n shows column order[n] of the layout, checked when that column is
 * visible. Clicks go to the RowClickListener; selectedIndex is the row selected in reorder mode,
 * -1 for none.
 */
final class ColumnsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    interface RowClickListener {
        void onRowClick(View view);
    }

    final TableStruct layout;
    /**
     * Indexed by layout column, not by row, so a column keeps its check when order is rearranged.
     */
    final boolean[] visible;
    /**
     * Entry n is the layout column shown at row n; its length sets the row count, and each entry
     * must be a valid index into layout.columns and visible.
     */
    final short[] order;
    private final RowClickListener listener;
    /**
     * Compared with the bound position in onBindViewHolder, so only that row is drawn selected.
     */
    int selectedIndex = -1;

    ColumnsAdapter(RecyclerView recyclerView, TableStruct layout, boolean[] visible, short[] order, RowClickListener listener) {
        this.layout = layout;
        this.visible = visible;
        this.order = order;
        this.listener = listener;
    }

    static final class ColumnHolder extends RecyclerView.ViewHolder {
        final CheckedTextView nameView;

        ColumnHolder(View view) {
            super(view);
            view.setClickable(true);
            nameView = (CheckedTextView) view.findViewById(R.id.name);
        }
    }

    @Override
    public final int getItemCount() {
        return order.length;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_checked, parent, false);
        // One handler serves every row and forwards the view itself, so the receiver finds the row
        // from the view.
        view.setOnClickListener(this);
        return new ColumnHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ColumnHolder columnHolder = (ColumnHolder) holder;
        // Example: with order {2, 0, 1}, row 0 shows column 2 and takes its check from visible[2].
        int column = order[position];
        columnHolder.nameView.setText(layout.columns[column].toString());
        columnHolder.nameView.setChecked(visible[column]);
        columnHolder.itemView.setSelected(position == selectedIndex);
    }

    @Override
    public final void onClick(View view) {
        listener.onRowClick(view);
    }

    /**
     * Makes the row of the given item view the selected one; null clears the selection.
     */
    final void selectRow(View view) {
        int previous = selectedIndex;
        selectedIndex = view == null ? -1 : RecyclerView.getChildAdapterPosition(view);
        // The old row is rebound so its highlight goes away, then the new one; a value of -1 on
        // either side skips that refresh.
        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        if (selectedIndex >= 0) {
            notifyItemChanged(selectedIndex);
        }
    }
}
