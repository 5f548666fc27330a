/*
 * Drives the table screen end to end against the StandIn rule's server. `openTable` signs in, adds
 * one WFS type and opens its table; each test then acts through the table's views, menus and
 * dialogs and checks the loaded `TimelineModel` or the server's stored features. `dialog`, `views`
 * and `save` find dialog fragments and their widgets in layout order and press the positive button
 * after the main looper has run. `AppSettings` fields are static and shared between tests, so a
 * test that changes one puts it back.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.dialog.FormDialog;
import pl.renrarex.procesy5.dialog.RowCountDialog;
import pl.renrarex.procesy5.dialog.SortDialog;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.view.TableViewer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class TableJobsTest {

    /**
     * A fresh StandIn for each test gives every test its own server data, so rows changed by one
     * test are not seen by another.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Kept as a field so a test can recreate the activity, after which `main` must be read again
     * from `controller.get()`.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Signs in, adds the type at this place of the WFS picker and opens its table with a second tap. */
    private TableFragment openTable(final int type) {
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // The sign-in button only turns enabled after background work, so clicking it earlier
        // would do nothing.
        Waits.until(() -> signIn.findViewById(R.id.btn_sign_in).isEnabled());
        final Dialog worker = SignInJobsTest.signedIn(signIn).getDialog();
        ((Spinner) worker.findViewById(R.id.spinner)).setSelection(1);
        worker.findViewById(R.id.btn).performClick();
        // The worker dialog's button starts `MainActivity`, and that intent is passed on to build
        // the activity that the test drives.
        Waits.until(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(signIn).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        main.findViewById(R.id.btn_wfs).performClick();
        Waits.until(() -> main.findViewById(R.id.btn_fetch) != null);
        main.findViewById(R.id.btn_fetch).performClick();
        final ViewGroup list = main.findViewById(R.id.list);
        // The picker's rows arrive from the server, so this waits until the row at index `type`
        // exists before clicking it.
        Waits.until(() -> ((ViewGroup) list.getChildAt(0)).getChildCount() > type);
        ((ViewGroup) list.getChildAt(0)).getChildAt(type).performClick();
        main.findViewById(R.id.btn_add).performClick();
        // Waits until the type is in the layer tree and its first rows are fetched, since a table
        // over an empty layer would have nothing to open.
        Waits.until(() -> !main.layerAdapter.layers.isEmpty() && layer().getRowCount() > 0);
        final View row = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.layer_list)).getChildAt(0)).getChildAt(0);
        row.findViewById(R.id.content).performClick();
        // The first tap selects the layer row, and the wait makes sure the second tap lands on a
        // row that is already selected.
        Waits.until(() -> row.findViewById(R.id.content).isSelected());
        row.findViewById(R.id.content).performClick();
        final TableFragment table = Waits.fragment(main, TableFragment.class);
        // The fragment is shown before its viewer gets a data provider, and every test reads the
        // provider or its rows.
        Waits.until(() -> table.tableViewer.provider != null);
        return table;
    }

    private TimelineModel layer() {
        return main.layerAdapter.layers.get(0);
    }

    private String id(final int row) {
        // Reads the cell in the layer's id column, so `id(29)` gives the id of the thirtieth
        // loaded row.
        return layer().getRow(row)[layer().columns.idIndex];
    }

    private static String text(final TableFragment table, final int id) {
        return ((TextView) table.getView().findViewById(id)).getText().toString();
    }

    /** The views of a type in a dialog, in layout order. */
    private static <T extends View> List<T> views(final View root, final Class<T> type, final List<T> out) {
        // Walks the tree depth first and adds a parent before its children, so `get(0)` is the
        // first match from the top of the layout; a tree with no match gives back the empty list
        // unchanged.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * Waits for both the fragment and its showing dialog, because `getDialog()` stays null until
     * the fragment has created it.
     */
    private <T extends DialogFragment> Dialog dialog(final Class<T> type) {
        final T fragment = Waits.fragment(main, type);
        Waits.until(() -> fragment.getDialog() != null && fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static void save(final Dialog dialog) {
        // Lets posted and delayed work in the dialog run first, so the positive button acts on the
        // values the test has just entered; the final idle runs whatever the click posts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pagesLoadTheNextWindowFromTheStandIn() {
        // The table reads this setting while it is built, so it is turned off only while
        // `openTable` runs and then set back.
        AppSettings.tabHScroll = false;
        final TableFragment table = openTable(0);
        AppSettings.tabHScroll = true;
        // without the horizontal scroll the arrows move between pages of columns
        final View right = table.getView().findViewById(R.id.btn_nav_right);
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        assertEquals(View.VISIBLE, table.getView().findViewById(R.id.btn_nav_left).getVisibility());
        // The right arrow moved the viewer to a later page of columns, so the left arrow appears
        // and the first shown column is past 0.
        assertTrue(table.tableViewer.firstColumn > 0);
        // padding leaves the columns the room of a view narrower by as much
        final TableViewer viewer = table.tableViewer;
        final int w = viewer.getWidth(), h = viewer.getHeight();
        // With width 400 this lays out a plain view 200 wide, then a 400 wide view with 100
        // padding on each side, leaving 200 for columns; both layouts must give the same column
        // breaks.
        viewer.layout(0, 0, w / 2, h);
        final short[] narrow = viewer.columnBreaks.clone();
        viewer.setPadding(w / 4, 0, w / 4, 0);
        viewer.layout(0, 0, w, h);
        assertArrayEquals(narrow, viewer.columnBreaks);

        final TimelineModel layer = layer();
        // The label reads first row-last row (count), so the first window of 20 rows reads 0-19
        // (20).
        assertEquals("0-19 (20)", text(table, R.id.name));
        assertEquals("20", text(table, R.id.btn));
        table.getView().findViewById(R.id.btn_down).performClick();
        // the row lock holds the table while the window loads
        assertEquals(View.VISIBLE, table.getView().findViewById(R.id.progress_layout).getVisibility());
        // Paging down fetches the next window: 10 more rows bring the layer from 20 to 30, shown
        // as 20-29 (10), and the last of them has id 30.
        Waits.until(() -> layer.getRowCount() == 30);
        assertEquals(View.GONE, table.getView().findViewById(R.id.progress_layout).getVisibility());
        assertEquals("20-29 (10)", text(table, R.id.name));
        assertEquals("30", id(29));

        table.getView().findViewById(R.id.btn_up).performClick();
        assertEquals("0-19 (20)", text(table, R.id.name));
        table.getView().findViewById(R.id.btn).performClick();
        final Dialog count = dialog(RowCountDialog.class);
        ((EditText) count.findViewById(R.id.name)).setText("8");
        save(count);
        assertEquals(8, AppSettings.tableRowCount);
        assertEquals("0-7 (8)", text(table, R.id.name));
        assertEquals("8", text(table, R.id.btn));
        // Puts the static row count back to 20 so later tests start from the default window.
        AppSettings.setTableRowCount(20);
    }

    @Test
    @Config(qualifiers = "+hdpi")
    public void sortAndFilterChangeTheRowsTheStandInReturns() {
        final TableFragment table = openTable(0);
        shadowOf(main).clickMenuItem(R.id.menu_sort);
        final Dialog sort = dialog(SortDialog.class);
        sort.findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // 36 dp at density 1.5
        assertEquals(54, ((ViewGroup) ((ViewGroup) sort.findViewById(R.id.list_container)).getChildAt(0)).getChildAt(2)
                .getLayoutParams().width);
        // The spinner is taken by its place among all spinners in the dialog, not by id.
        views(sort.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        // a new rule sorts descending; its button turns it ascending
        ((ViewGroup) ((ViewGroup) sort.findViewById(R.id.list_container)).getChildAt(0)).getChildAt(2).performClick();
        save(sort);
        // by name: "Długa 26" (24) comes first
        Waits.until(() -> layer().getRowCount() == 20 && "24".equals(id(0)));
        assertEquals("12", id(1));

        shadowOf(main).clickMenuItem(R.id.menu_filter);
        final Dialog filter = dialog(FilterDialog.class);
        filter.findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        views(filter.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(1).setSelection(2);
        views(filter.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("25");
        save(filter);
        // After the filter only 5 rows come back, shown as 0-4 (5) with id 28 first.
        Waits.until(() -> layer().getRowCount() == 5);
        assertEquals("0-4 (5)", text(table, R.id.name));
        assertEquals("28", id(0));
    }

    @Test
    public void theFilterDialogDropsATermOfAMissingColumnAndKeepsAPickedBoxWhenRecreated() {
        openTable(0);
        // a saved filter whose first term names a column the type no longer has
        layer().filterGroup = new FilterGroup(new ArrayList<>(Arrays.asList(new FilterTerm("GONE", 0, "1", false),
                new FilterTerm("NAME", 0, "a", false), new FilterTerm("NOTE", 0, "b", false))),
                new ArrayList<>(Arrays.asList(FilterGroup.LogicalOperator.Or, FilterGroup.LogicalOperator.And)));
        shadowOf(main).clickMenuItem(R.id.menu_filter);
        dialog(FilterDialog.class);
        // Dropping the GONE term also drops the Or that joined it to the next term, so only the
        // And between NAME and NOTE is left.
        assertEquals(Arrays.asList(FilterGroup.LogicalOperator.And), Waits.fragment(main, FilterDialog.class).getFilter().operators);
        // the extent screen hands back the box drawn on the map
        Waits.fragment(main, FilterDialog.class).onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("bbox", new double[]{18.6, 54.33, 18.7, 54.37}));
        controller.recreate();
        // Recreation destroys the old activity, so the new one is read from the controller before
        // the dialog is searched for.
        main = controller.get();
        // The box passes through recreation in the dialog's saved state and is shown as the
        // array's text form.
        assertEquals("[18.6, 54.33, 18.7, 54.37]", ((TextView) dialog(FilterDialog.class).findViewById(R.id.path)).getText().toString());
    }

    @Test
    public void editAddAndDeleteThenSynchronizeChangeTheStandInsData() {
        final TableFragment table = openTable(0);
        final TableViewer viewer = table.tableViewer;
        // a double tap on the second row opens the form
        final float y = viewer.getBaseY() + viewer.getRowHeight() * 1.5f;
        final long t = SystemClock.uptimeMillis();
        for (final int[] e : new int[][]{{0, 0}, {1, 20}, {0, 100}, {1, 120}}) {
            // The pairs (action, offset) give down at 0 ms, up at 20, down at 100 and up at 120;
            // `e[1] / 100 * 100` makes each up share its down's time (0 and 100), so two separate
            // taps 100 ms apart make the double tap.
            viewer.dispatchTouchEvent(MotionEvent.obtain(t + e[1] / 100 * 100, t + e[1], e[0], 60, y, 0));
        }
        Dialog form = dialog(FormDialog.class);
        List<EditText> fields = views(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(1).setText("Piwna 7A");
        fields.get(2).setText("1x");
        fields.get(3).setText("400");
        views(form.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(2);
        form.findViewById(R.id.text).performClick();
        // The date picker is opened by the form's text view and is not a fragment the test can
        // look up, so it is taken as the latest dialog shown.
        final Dialog date = ShadowDialog.getLatestDialog();
        ((NumberPicker) date.findViewById(R.id.number3)).setValue(28);
        // The date dialog is saved before the form, so the picked day is in the form when the form
        // is saved.
        save(date);
        save(form);
        assertEquals("Piwna 7A", layer().getRow(1)[1]);
        // An edited row is marked until it is synchronized.
        assertTrue(layer().getRowState(1).marked);

        shadowOf(main).clickMenuItem(R.id.menu_add_row);
        form = dialog(FormDialog.class);
        fields = views(form.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(1).setText("Nowa 1");
        fields.get(2).setText("90.5");
        views(form.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        save(form);
        // The added row is counted in the layer's results view, not yet among the server's rows.
        assertEquals(1, main.layerAdapter.filterState.findResults(layer()).getCount());

        // delete two rows and restore one as the button's label says
        for (final int row : new int[]{3, 2}) {
            // Rows 3 and then 2 are deleted one by one, each through its own selection.
            viewer.selectRecord(row);
            table.getView().findViewById(R.id.btn_delete).performClick();
        }
        viewer.selectRecord(3);
        // Selecting a deleted row turns the restore button's label into the undo-delete text, and
        // pressing it clears the row's pin.
        assertEquals(main.getString(R.string.action_restore_delete), text(table, R.id.btn_restore));
        table.getView().findViewById(R.id.btn_restore).performClick();
        assertFalse(layer().getRowState(3).pinned);

        ((Spinner) table.getView().findViewById(R.id.spinner_table_view)).setSelection(2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The table view chosen at index 2 shows three rows here: the edited one, the added one
        // and the one still deleted.
        assertEquals(3, table.tableViewer.provider.getCount());
        // `form` is reassigned above, so the lambda below needs this effectively final copy to
        // tell the add form apart from the dialog that synchronization shows next.
        final Dialog addForm = form;
        shadowOf(main).clickMenuItem(R.id.menu_synch);
        // The server should end with 30 features: one deleted and one added, with ID 4 moving up
        // to index 2 once ID 3 is gone.
        Waits.until(() -> standIn.server.features("default_db:hydrants").size() == 30
                && layer().getRowCount() > 0 && ShadowDialog.getLatestDialog() != addForm);
        final List<Map<String, String>> rows = standIn.server.features("default_db:hydrants");
        final Map<String, String> edited = rows.get(1);
        assertEquals("Piwna 7A", edited.get("NAME"));
        // DIAMETER keeps its old value 80 even though 1x was typed into that field, while the
        // other fields carry the new values.
        assertEquals("80", edited.get("DIAMETER"));
        assertEquals("400", edited.get("PRESSURE"));
        assertEquals("DAMAGED", edited.get("STATUS"));
        assertEquals("2023-02-28", edited.get("INSPECTED"));
        assertEquals("4", rows.get(2).get("ID"));
        final Map<String, String> added = rows.get(29);
        assertEquals("Nowa 1", added.get("NAME"));
        assertEquals("90.5", added.get("DIAMETER"));
        // The spinner chosen at index 1 in the add form is stored as status OK.
        assertEquals("OK", added.get("STATUS"));
        String shown = "";
        for (final TextView view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // Joining every text with a | after each one lets `: 1|` match only a text that ends
            // in : 1, and the joined texts are shown if the check fails.
            shown += view.getText() + "|";
        }
        assertTrue(shown, shown.contains("SUCCESS") && shown.contains(": 1|"));

        // the sync view is empty now
        shadowOf(main).clickMenuItem(R.id.menu_synch);
        // Synchronization cleared the changed rows, so a second request finds nothing to send.
        assertEquals(main.getString(R.string.message_no_synch_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showOnMapSendsFitGeomAndBackReturnsToTheRecord() {
        final TableFragment table = openTable(1);
        final MapFragment map = main.getMapFragment();
        // Called before any script is sent, so the map fragment records the scripts in
        // `sentScripts`.
        map.pageFinished();
        table.tableViewer.selectRecord(2);
        assertEquals(View.VISIBLE, table.getView().findViewById(R.id.btn_map).getVisibility());
        table.getView().findViewById(R.id.btn_map).performClick();
        ShadowLooper.idleMainLooper();
        // Record 2 of the table is sent as the feature id ending in `the_geom:3`, in the form that
        // `fitGeom` expects.
        final String fit = "p5.EditorApp.layers.fitGeom(" + layer().layerId + ",'" + layer().layerId + ":the_geom:3');";
        assertTrue(map.sentScripts.toString(), map.sentScripts.contains(fit));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.table_container).getVisibility());
        // Showing the map removes the table fragment, so the table seen after Back is a new
        // fragment.
        assertNull(main.getFragmentManager().findFragmentById(R.id.table_container));

        main.onBackPressed();
        final TableFragment again = Waits.fragment(main, TableFragment.class);
        Waits.until(() -> again.tableViewer.provider != null);
        // The new table selects again the record that was shown on the map.
        assertEquals(2, again.tableViewer.getSelectedRecordIndex());
        assertEquals(View.VISIBLE, main.findViewById(R.id.table_container).getVisibility());
    }

    /** Opens the form of the record, presses its geometry's edit button and hands the page's line back. */
    private MapFragment editOnMap(final TableFragment table, final int record, final String id, final String line) {
        final MapFragment map = main.getMapFragment();
        map.pageFinished();
        // A record below 0 adds a new row from the menu and does not edit a selected one.
        if (record >= 0) {
            table.tableViewer.selectRecord(record);
            table.getView().findViewById(R.id.btn_edit).performClick();
        } else {
            shadowOf(main).clickMenuItem(R.id.menu_add_row);
        }
        final Dialog form = dialog(FormDialog.class);
        final List<ImageButton> buttons = views(form.getWindow().getDecorView(), ImageButton.class, new ArrayList<>());
        // Picks the last image button in the form, which is the geometry's edit button.
        buttons.get(buttons.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
        // The script starts editing the geometry `id` as a LineString in EPSG:4326 on the map
        // page.
        assertTrue(map.sentScripts.toString(), map.sentScripts.contains("p5.EditorApp.layers.editGeom(" + layer().layerId
                + ",'" + id + "','LineString','EPSG:4326');"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_container).getVisibility());
        final WebView web = map.getView().findViewById(R.id.webview);
        ((MapFragment.Bridge) shadowOf(web).getJavascriptInterface("Android")).geometryEdited(id,
                "<gml:LineString srsName=\"EPSG:4326\"><gml:coordinates decimal=\".\" cs=\",\" ts=\" \">" + line
                        + "</gml:coordinates></gml:LineString>");
        ShadowLooper.idleMainLooper();
        return map;
    }

    /**
     * Back returns to the table's view of the record; Synchronize from the Changed view sends the
     * rows. Returns the record selected on return.
     */
    private int backAndSynchronize(final Pageable view) {
        main.onBackPressed();
        final TableFragment again = Waits.fragment(main, TableFragment.class);
        Waits.until(() -> again.tableViewer.provider != null);
        // The table must reopen on the very `Pageable` it showed before, not on a new view of the
        // layer.
        assertSame(view, again.tableViewer.provider);
        final int record = again.tableViewer.getSelectedRecordIndex();
        ((Spinner) again.getView().findViewById(R.id.spinner_table_view)).setSelection(2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        shadowOf(main).clickMenuItem(R.id.menu_synch);
        return record;
    }

    @Test
    public void aLineMovedOnTheMapIsSynchronized() {
        final TableFragment table = openTable(1); // Water pipes
        final String id = layer().layerId + ":the_geom:2";
        final MapFragment map = editOnMap(table, 1, id, "18.63,54.36 18.65,54.37 18.66,54.38");
        // A geometry edited on the map marks its row just as a form edit does.
        assertTrue(layer().getRowState(1).marked);
        assertTrue(map.sentScripts.get(map.sentScripts.size() - 1).contains("id:'" + id + "'"));

        // The table returns to the layer's first slot view with record 1 selected again.
        assertEquals(1, backAndSynchronize(main.layerAdapter.filterState.slotFor(layer()).views[0]));
        // After synchronization an `editGeom` call with -1 is sent, which ends editing on the map
        // page.
        assertTrue(map.sentScripts.contains("p5.EditorApp.layers.editGeom(-1);"));
        Waits.until(() -> "18.63,54.36 18.65,54.37 18.66,54.38".equals(
                standIn.server.features("default_db:pipes").get(1).get("the_geom")));
    }

    @Test
    public void anAddedRowGetsItsFirstGeometryOnTheMap() {
        final TableFragment table = openTable(1);
        // The new row's geometry id ends in -1, since the row has no server id before
        // synchronization.
        editOnMap(table, -1, layer().layerId + ":the_geom:-1", "18.6,54.3 18.61,54.31");
        backAndSynchronize(main.layerAdapter.filterState.findResults(layer()));
        // The pipes type starts with 5 features, so the added row makes 6 and sits at index 5.
        Waits.until(() -> standIn.server.features("default_db:pipes").size() == 6);
        assertEquals("18.6,54.3 18.61,54.31", standIn.server.features("default_db:pipes").get(5).get("the_geom"));
    }
}
