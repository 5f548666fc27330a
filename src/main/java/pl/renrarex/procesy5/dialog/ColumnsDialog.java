/*
 * Lets the user show or hide table columns and change their order, then reports the result to the
 * host activity. showColumnsDialog fills the fields and shows the fragment, and onAttach requires
 * the host to implement ColumnsDialogListener. onCreateDialog builds a ColumnsAdapter over working
 * copies of the order and visibility arrays. Row clicks and the buttons edit the adapter's arrays,
 * and Save passes them to the listener, with null for any array that is unchanged. Across
 * recreation, state is parked in App.instance under this instance's hashCode from onDestroy and
 * taken back in onCreateDialog.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;

import java.util.Arrays;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.TableStruct;

/**
 * Show dialog with select columns.
 */
public final class ColumnsDialog extends DialogFragment implements View.OnClickListener, ColumnsAdapter.RowClickListener {
    /**
     * requestCode and extras are passed back to the listener unchanged, so the host can tell which
     * request a result belongs to.
     */
    private Bundle extras;
    private int requestCode;
    /**
     * Source layout; its sortOrder and sortAscending arrays are the baseline that Save compares
     * edits against.
     */
    TableStruct layout;
    private String title;
    private ColumnsDialogListener listener;
    /**
     * Set in onSaveInstanceState and cleared in onPause, so onDestroy parks state only when a save
     * came after the last pause.
     */
    private boolean savePending = false;

    /**
     * In reorder mode a row click selects the row for moving; otherwise it toggles that column's
     * visibility.
     */
    protected boolean reorderMode = false;
    private ImageButton moveUpButton, moveDownButton;
    private Button modeButton, resetButton;
    /**
     * Working order and visibility arrays given to the adapter; onDestroy parks them so edits
     * survive recreation.
     */
    private short[] savedOrder;
    private boolean[] savedVisible;
    ColumnsAdapter adapter;

    public static void showColumnsDialog(final FragmentManager fragmentManager, final int requestCode, final Bundle extras, final String title, final TableStruct layout) {
        // With a null layout nothing is shown.
        if (layout != null) {
            final ColumnsDialog alert = new ColumnsDialog();
            alert.requestCode = requestCode;
            alert.extras = extras;
            alert.layout = layout;
            alert.title = title;
            alert.show(fragmentManager, "DLG_COLUMNS");
        }
    }

    /**
     * The sort array is passed as null when the order is unchanged and the visible array as null
     * when visibility is unchanged.
     */
    public static interface ColumnsDialogListener {
        void onColumnsChanged(int requestCode, Bundle extras, TableStruct layout, short[] sort, boolean[] visible);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (activity instanceof ColumnsDialogListener) {
            // Keep the host as listener so we can send events to it
            this.listener = (ColumnsDialogListener) activity;
            // The listener check runs in both onAttach overloads because each covers a different
            // host API level; a host without the interface gets a RuntimeException.
            getActivity().invalidateOptionsMenu();
        } else {
            // Throw an exception if the host does not implement the interface
            throw new RuntimeException(activity.toString() + " must implement IColumnsDialogListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (context instanceof ColumnsDialogListener) {
            // Keep the host as listener so we can send events to it
            this.listener = (ColumnsDialogListener) context;
            getActivity().invalidateOptionsMenu();
        } else {
            // Throw an exception if the host does not implement the interface
            throw new RuntimeException(context.toString() + " must implement IColumnsDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The bundle holds only an int key; the state itself comes from App.instance, where
        // onDestroy of the previous instance stored it under that key.
        if (savedInstanceState != null && savedInstanceState.containsKey("DLG_COLUMNS")) {
            final Object rec = App.instance.takeObject(savedInstanceState.getInt("DLG_COLUMNS"));
            if (rec != null) {
                ColumnsState state = (ColumnsState) rec;
                requestCode = state.requestCode;
                extras = state.extras;
                title = state.title;
                layout = state.layout;
                savedOrder = state.order;
                savedVisible = state.visible;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // layout is null when it was neither set by showColumnsDialog nor restored; an empty
        // dialog is returned then.
        if (layout == null) return builder.create();

        // On first creation, copies are made so that edits through the adapter leave the layout's
        // arrays untouched as the comparison baseline; after recreation the restored arrays are
        // used instead.
        if (savedInstanceState == null) {
            savedOrder = Arrays.copyOf(layout.sortOrder, layout.sortOrder.length);
            savedVisible = Arrays.copyOf(layout.sortAscending, layout.sortAscending.length);
        }

        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_columns, null);

        //recycler of items
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.columns_list);
        //set buttons onclick listeners
        resetButton = (Button) view.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);
        moveUpButton = (ImageButton) view.findViewById(R.id.btn_move_up);
        moveUpButton.setOnClickListener(this);
        moveDownButton = (ImageButton) view.findViewById(R.id.btn_move_down);
        moveDownButton.setOnClickListener(this);
        modeButton = (Button) view.findViewById(R.id.btn_mode);
        modeButton.setOnClickListener(this);

        //create adapter for items
        adapter = new ColumnsAdapter(recyclerView, layout, savedVisible, savedOrder, this);
        recyclerView.setAdapter(adapter);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        return builder
                .setView(view)
                .setTitle(getString(R.string.action_cols) + ": " + title)
                .setIcon(R.drawable.ic_view_column_black_36dp)
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Each array goes through its own check, so the listener can receive null,
                        // one array or both.
                        listener.onColumnsChanged(requestCode, extras, layout, checkForChangedOrder(adapter.order), checkForChangedVisible(adapter.visible));
                    }

                    // Returns newVisible only when both arrays exist, have the same length and
                    // differ somewhere; for example {true,false} against {true,true} returns it.
                    // Null, a length mismatch or equal contents give null.
                    private boolean[] checkForChangedVisible(final boolean[] newVisible) {
                        final boolean[] savedVisible = layout.sortAscending;
                        if (newVisible != null && savedVisible != null && savedVisible.length == newVisible.length) {
                            for (int i = 0, j = savedVisible.length; i < j; i++) {
                                if (savedVisible[i] != newVisible[i]) {
                                    return newVisible;//changed
                                }
                            }
                        }
                        return null;//not changed
                    }

                    // Same rule for the order: saved {0,1,2} and new {1,0,2} return the new array,
                    // while equal, null or differently sized arrays give null.
                    private short[] checkForChangedOrder(final short[] newOrder) {
                        final short[] savedSort = layout.sortOrder;
                        if (newOrder != null && savedSort != null && savedSort.length == newOrder.length) {
                            for (int i = 0, j = savedSort.length; i < j; i++) {
                                if (savedSort[i] != newOrder[i]) {
                                    return newOrder;//changed
                                }
                            }
                        }
                        return null;//not changed
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        getDialog().cancel();
                    }
                })

                .create();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        savePending = true;
        // The hashCode of this instance is the key under which onDestroy parks the state, and the
        // next instance reads it back from this bundle.
        savedInstanceState.putInt("DLG_COLUMNS", hashCode());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePending = false;
    }

    @Override
    public void onDestroy() {
        if (savePending) {
            // The state is stored in App.instance rather than the Bundle, so these objects are
            // kept as they are without being written to the bundle.
            App.instance.putObject(hashCode(), new ColumnsState(requestCode, extras, title, layout, savedOrder, savedVisible));
            savePending = false;
        }
        super.onDestroy();
    }

    //===========================================================================
    //ColumnsAdapter
    //===========================================================================

    @Override
    public void onRowClick(final View view) {
        // adapter.order maps a row position to a column index, and visible is indexed by column;
        // with order {2,0,1}, clicking row 0 toggles visible[2].
        if (reorderMode) {
            adapter.selectRow(view);
        } else {
            final CheckedTextView nameView = (CheckedTextView) view.findViewById(R.id.name);
            nameView.setChecked(!nameView.isChecked());
            adapter.visible[adapter.order[RecyclerView.getChildAdapterPosition(view)]] = nameView.isChecked();
        }
    }

    /**
     * Holds everything onCreateDialog needs to rebuild the dialog after recreation.
     */
    private final class ColumnsState {
        int requestCode;
        Bundle extras;
        String title;
        TableStruct layout;
        short[] order;
        boolean[] visible;

        private ColumnsState(int requestCode, Bundle extras, String title, TableStruct layout, short[] savedOrder, boolean[] savedVisible) {
            this.requestCode = requestCode;
            this.extras = extras;
            this.title = title;
            this.layout = layout;
            this.order = savedOrder;
            this.visible = savedVisible;
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_reset:
            // Reset clears the selection and sorts the order ascending, so {2,0,1} becomes
            // {0,1,2}; visibility is kept.
            adapter.selectedIndex = -1;
            Arrays.sort(adapter.order);
            adapter.notifyDataSetChanged();
            break;
        case R.id.btn_move_up: {
            final int index = adapter.selectedIndex;
            // Row 0 cannot move up; with no selection (-1) nothing happens either.
            if (index > 0) {
                final short[] order = adapter.order;
                final short t = order[index];
                order[index] = order[index - 1];
                order[index - 1] = t;
                // Swaps the selected entry with the one above, moves the selection with it and
                // redraws both rows.
                adapter.notifyItemChanged(adapter.selectedIndex = index - 1);
                adapter.notifyItemChanged(index);
            }
            break;
        }
        case R.id.btn_move_down: {
            short[] order = adapter.order;
            final int index = adapter.selectedIndex;
            // Needs a selection that is not the last row; a selection of -1 or the last index is
            // ignored.
            if (index >= 0 && index < order.length - 1) {
                final short t = order[index];
                order[index] = order[index + 1];
                order[index + 1] = t;
                adapter.notifyItemChanged(adapter.selectedIndex = index + 1);
                adapter.notifyItemChanged(index);
            }
            break;
        }
        case R.id.btn_mode:
            // Switching mode clears the selection, so a leftover highlight cannot carry into the
            // other mode.
            adapter.selectRow(null);
            reorderMode = !reorderMode;

            // INVISIBLE hides the reorder buttons but keeps their space, so the dialog layout does
            // not shift.
            final int visibility = reorderMode ? View.VISIBLE : View.INVISIBLE;

            moveUpButton.setVisibility(visibility);
            moveDownButton.setVisibility(visibility);
            resetButton.setVisibility(visibility);
            modeButton.setText(getResources().getString(reorderMode ? R.string.action_ready : R.string.action_change_order));
            break;
        }
    }
}
