/*
 * Tests the main screen's WFS picker and layer tree against the StandIn rule's server. `picker`
 * opens the picker and fetches its five types, `rows` reads the checkable rows, and `add` checks
 * rows, adds them and waits until every added layer has loaded rows. The tests then check search,
 * feature counts, column, filter, sort and row-count settings, and the tree's selecting, moving,
 * hiding, reloading, renaming and removing, reading results from `layerAdapter` and the layers'
 * scroll state.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import pl.renrarex.procesy5.dialog.WfsLayerDialog;
import pl.renrarex.procesy5.filter.WfsFragment;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;

/** The main screen's WFS picker and layer tree, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WfsLayersTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity main;

    /** Opens the picker in the drawer and fetches the stand-in's types. */
    private WfsFragment picker() {
        main.findViewById(R.id.btn_wfs).performClick();
        final WfsFragment picker = Waits.fragment(main, WfsFragment.class);
        picker.getView().findViewById(R.id.btn_fetch).performClick();
        // The fetch is asynchronous, so this waits until all 5 types are listed.
        Waits.until(() -> rows(picker).size() == 5);
        return picker;
    }

    private static ArrayList<CheckedTextView> rows(final WfsFragment picker) {
        // The list's first child holds the rows, one `CheckedTextView` per type.
        final ViewGroup list = (ViewGroup) ((ViewGroup) picker.getView().findViewById(R.id.list)).getChildAt(0);
        final ArrayList<CheckedTextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((CheckedTextView) list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Dialogs here are reached as the latest one shown, and the wait covers dialogs that are built
     * after the click.
     */
    private static Dialog dialog() {
        Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void add(final WfsFragment picker, final int... positions) {
        for (final int position : positions) {
            // Clicking toggles a row's check; rows checked before the call are added too, and
            // `add(picker)` with no positions adds only those.
            rows(picker).get(position).performClick();
        }
        picker.getView().findViewById(R.id.btn_add).performClick();
        Waits.until(() -> {
            for (final TimelineModel layer : main.layerAdapter.layers) {
                // A layer with null rows is still loading, so the wait goes on until every layer
                // in the tree has rows and there are at least as many layers as positions given.
                if (layer.rows == null) {
                    return false;
                }
            }
            return main.layerAdapter.layers.size() >= positions.length;
        });
    }

    /** Where a column's values stand in the layer's rows, -1 when it is not fetched. */
    private static int position(final TimelineModel layer, final String label) {
        // `sortedIndices` lists the fetched columns in the order their values appear in a row, so
        // the result indexes a row array directly.
        for (int p = 0; p < layer.columns.sortedIndices.length; p++) {
            if (layer.columns.columns[layer.columns.sortedIndices[p]].label.equals(label)) {
                return p;
            }
        }
        return -1;
    }

    private TimelineModel layer(final int index) {
        // Reads the tree's top items; the cast holds because each of them here is a WFS layer.
        return (TimelineModel) main.layerAdapter.rootItems.get(index);
    }

    @Test
    public void pickerSearchesAndAddsTypesThatLoadTheirFeatures() {
        main = standIn.mainScreen();
        final WfsFragment picker = picker();
        final SearchView search = picker.getView().findViewById(R.id.search);
        search.setQuery("W", false);
        // Searching for W leaves 3 of the 5 types, and ar puts Parcels first; an empty query lists
        // them all again.
        assertEquals(3, rows(picker).size());
        search.setQuery("ar", false);
        assertEquals("Parcels", rows(picker).get(0).getText().toString());
        search.setQuery("", false);

        rows(picker).get(0).performClick();
        picker.getView().findViewById(R.id.btn_hits).performClick();
        assertEquals("30", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().trim());
        dialog().dismiss();
        // a slow count is cancelled, and the picker takes clicks again
        standIn.server.delay = 3000;
        picker.getView().findViewById(R.id.btn_hits).performClick();
        Waits.until(() -> picker.getView().findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE);
        picker.getView().findViewById(R.id.btn_cancel).performClick();
        standIn.server.delay = 0;
        assertEquals(View.GONE, picker.getView().findViewById(R.id.progress_layout).getVisibility());

        // Row 0 is still checked from above, so adding row 1 puts two types in the tree.
        add(picker, 1);
        // Adding closes the picker, so no `WfsFragment` is left.
        assertNull(Waits.fragmentOrNull(main, WfsFragment.class));
        final TimelineModel hydrants = layer(0), pipes = layer(1);
        assertEquals("Hydrants", hydrants.getTitle());
        assertEquals(20, hydrants.scrollState.total);
        assertEquals(30, hydrants.scrollState.limit);
        assertEquals(5, pipes.scrollState.total);
        assertEquals(25, main.layerAdapter.session.totalSum);
        // The session sums both layers: totals 20 + 5 = 25, limits 30 + 5 = 35.
        assertEquals(35, main.layerAdapter.session.limitSum);
        assertEquals(20, hydrants.getAllCells().size());

        // types already in the tree can't be checked again
        final WfsFragment again = picker();
        assertFalse(rows(again).get(0).isActivated());
        assertTrue(rows(again).get(2).isActivated());
    }

    @Test
    public void aCountShownWhenTheScreenIsRecreatedIsShownAgain() {
        main = standIn.mainScreen();
        final WfsFragment picker = picker();
        rows(picker).get(0).performClick();
        picker.getView().findViewById(R.id.btn_hits).performClick();
        final Dialog shown = dialog();
        main.recreate();
        // The dialog shown after recreation is a new object, so the wait compares it with the one
        // shown before.
        Waits.until(() -> ShadowDialog.getLatestDialog() != shown);
        assertEquals("30", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().trim());
    }

    @Test
    public void filterSortColumnsAndRowCountOfATypeShapeItsLayer() {
        main = standIn.mainScreen();
        final WfsFragment picker = picker();
        rows(picker).get(0).performClick();
        final View view = picker.getView();

        view.findViewById(R.id.btn_cols).performClick();
        final Dialog first = dialog();
        ((ViewGroup) ((ViewGroup) first.findViewById(R.id.columns_list)).getChildAt(0)).getChildAt(1).performClick();
        first.findViewById(android.R.id.button1).performClick();
        Waits.until(() -> !first.isShowing());
        view.findViewById(R.id.btn_cols).performClick();
        final ViewGroup columns = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.columns_list)).getChildAt(0);
        assertFalse(((CheckedTextView) columns.getChildAt(1)).isChecked());
        dialog().findViewById(android.R.id.button2).performClick();

        view.findViewById(R.id.btn_filter).performClick();
        dialog().findViewById(R.id.btn_add).performClick();
        final ViewGroup term = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0);
        ((Spinner) term.getChildAt(0)).setSelection(4);
        // The term's value field is created only after a column is picked, so the test waits for
        // it before entering 400.
        Waits.until(() -> term.getChildAt(2) instanceof EditText);
        ((Spinner) ((ViewGroup) term.getChildAt(1)).getChildAt(1)).setSelection(2);
        ((EditText) term.getChildAt(2)).setText("400");
        dialog().findViewById(android.R.id.button1).performClick();

        view.findViewById(R.id.btn_order).performClick();
        dialog().findViewById(R.id.btn_add).performClick();
        final ViewGroup sortRow = (ViewGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0);
        Waits.until(() -> sortRow.getChildAt(0).isEnabled());
        // a new sort row starts descending
        ((Spinner) sortRow.getChildAt(0)).setSelection(4);
        dialog().findViewById(android.R.id.button1).performClick();

        final Spinner count = view.findViewById(R.id.spinner);
        // A touch down is sent to the spinner before its selection is set, and the test then waits
        // for the list row count setting to become 10.
        count.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        count.setSelection(0);
        Waits.until(() -> AppSettings.listRowCount == 10);

        add(picker);
        final TimelineModel hydrants = layer(0);
        assertEquals(10, hydrants.scrollState.total);
        assertEquals(19, hydrants.scrollState.limit);
        final int pressure = position(hydrants, "PRESSURE");
        // Starting from `Integer.MAX_VALUE`, the first row always passes the order check; every
        // row must have PRESSURE above 400 and no higher than the row before it.
        int previous = Integer.MAX_VALUE;
        for (final String[] row : hydrants.rows) {
            final int value = Integer.parseInt(row[pressure]);
            assertTrue(value > 400 && value <= previous);
            previous = value;
        }
        // NAME is not among the fetched columns, so it has no position.
        assertEquals(-1, position(hydrants, "NAME"));
    }

    @Test
    public void treeSelectsMovesHidesReloadsAndRemovesLayers() {
        main = standIn.mainScreen();
        add(picker(), 0, 1, 2);
        final ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.layer_list)).getChildAt(0);
        // Taps the second row of the tree, which selects Water pipes; `btn_up` then moves it to
        // index 2 of the root items.
        list.getChildAt(1).findViewById(R.id.content).performClick();
        assertEquals("Water pipes", main.layerAdapter.getSingleSelected().getTitle());
        main.findViewById(R.id.btn_up).performClick();
        assertEquals("Water pipes", layer(2).getTitle());

        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        assertFalse(layer(0).visible);

        list.getChildAt(0).findViewById(R.id.popup).performClick();
        Waits.until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_count, 0);
        ((EditText) dialog().findViewById(R.id.name)).setText("5");
        dialog().findViewById(android.R.id.button1).performClick();
        // Setting the count to 5 reloads the layer, so the wait needs both rows loaded and the new
        // total.
        Waits.until(() -> layer(0).rows != null && layer(0).scrollState.total == 5);

        list.getChildAt(0).findViewById(R.id.popup).performClick();
        Waits.until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_settings, 0);
        final Dialog details = dialog();
        final WfsLayerDialog fragment = Waits.fragment(main, WfsLayerDialog.class);
        details.findViewById(R.id.btn).performClick();
        // The refresh turns the button off until its reply arrives.
        Waits.until(() -> details.findViewById(R.id.btn).isEnabled());
        ((EditText) details.findViewById(R.id.title)).setText("Hydrants in town");
        details.findViewById(android.R.id.button1).performClick();
        Waits.until(() -> !details.isShowing());
        // a later reply to a refresh finds the closed dialog without its screen
        Waits.until(() -> fragment.getActivity() == null);
        // The closed dialog no longer holds a listener once its activity is gone.
        assertFalse(fragment.hasListener());
        assertEquals("Hydrants in town", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Removes the selected layer, Water pipes, after the confirmation dialog; two layers
        // remain, and the session counts two WFS layers.
        main.findViewById(R.id.btn_remove).performClick();
        dialog().findViewById(android.R.id.button1).performClick();
        Waits.until(() -> main.layerAdapter.rootItems.size() == 2);
        for (final LayerNode node : main.layerAdapter.rootItems) {
            assertFalse("Water pipes".equals(node.getTitle()));
        }
        assertEquals(2, main.layerAdapter.session.wfsLayerCount);
    }
}
