/*
 * Drives the WMS picker through the real screens under Robolectric. Each test signs in through
 * SignInJobsTest, opens the picker from the panel button and works its two tabs: tab 1 lists
 * service URLs and tab 0 lists the layers of the checked services. The helpers build on each
 * other. picker opens a tab and waits for loading to end, services fetches URLs into tab 1, layers
 * checks the first URL and fetches its layers, and addTwo adds two layers to the layer tree. Every
 * step waits through Waits.until, since fetches finish after the click returns. Tests also read
 * app state directly: AppSettings statics, a private static cache read by reflection, and the
 * layer adapter's fields.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pl.renrarex.procesy5.dialog.OptionDialog;
import pl.renrarex.procesy5.filter.WmsFragment;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.settings.AppSettings;

/** The WMS picker's jobs, from the main screen the worker reaches by signing in. */
@RunWith(RobolectricTestRunner.class)
public class WmsJobsTest {

    /**
     * Runs the server the app talks to here; the tests read its WMS URL from server.wmsUrl() and
     * slow its answers through server.delay.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private MainActivity main() {
        // Signing in is left to SignInJobsTest.mainScreen, so every test starts on the same main
        // screen without repeating the login steps.
        return SignInJobsTest.mainScreen();
    }

    /** Opens the picker from the panel's WMS button and shows the tab. */
    private static View picker(final MainActivity main, final int tab) {
        main.findViewById(R.id.btn_wms).performClick();
        final WmsFragment fragment = Waits.fragment(main, WmsFragment.class);
        // The fragment can be found before its view exists, so this second wait must pass before
        // the tab is looked up in that view.
        Waits.until(() -> fragment.getView() != null);
        ((ViewGroup) fragment.getView().findViewById(R.id.tabs)).getChildAt(tab).performClick();
        // A tab click can start a load behind the progress layout, so the view is only returned
        // once that layout is hidden again.
        Waits.until(() -> fragment.getView().findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        return fragment.getView();
    }

    private static CheckedTextView row(final View picker, final int list, final int position) {
        // The list's first child holds one CheckedTextView per row, so position is a child index;
        // a click on that view toggles the row's check.
        return (CheckedTextView) ((ViewGroup) ((ViewGroup) picker.findViewById(list)).getChildAt(0)).getChildAt(position);
    }

    private static List<String> rows(final View picker, final int list) {
        // Collects the row texts in on-screen order, so assertions compare the whole list
        // including its order; a list with no rows gives an empty result.
        final ViewGroup rows = (ViewGroup) ((ViewGroup) picker.findViewById(list)).getChildAt(0);
        final ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((CheckedTextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The services tab after fetching the URLs from the server's WMS table. */
    private View services(final MainActivity main) {
        final View picker = picker(main, 1);
        // AppSettings.wmsColName must be set for this fetch to list anything; with it blank, the
        // first test gets error_wms_no_source instead.
        picker.findViewById(R.id.btn_fetch_wms_services).performClick();
        Waits.until(() -> picker.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        return picker;
    }

    /** The layers tab after fetching the layers of the checked stand-in service. */
    private static View layers(final View picker) {
        ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(1).performClick();
        // A click toggles the check, so this expects row 0 to start unchecked; on a picker whose
        // first service is already checked it would uncheck it before the fetch.
        row(picker, R.id.services_list, 0).performClick();
        ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0).performClick();
        picker.findViewById(R.id.btn_fetch_wms_layers).performClick();
        // Waiting for rows rather than for the progress layout means the layers have arrived
        // before any row is clicked.
        Waits.until(() -> rows(picker, R.id.layers_list).size() > 0);
        return picker;
    }

    /** Adds ortho and base (rows 0 and 2). */
    private void addTwo(final MainActivity main) {
        final View picker = layers(services(main));
        row(picker, R.id.layers_list, 0).performClick();
        row(picker, R.id.layers_list, 2).performClick();
        picker.findViewById(R.id.btn_add).performClick();
        // Adding closes the drawer, so the drawer's fragment being gone marks the end of the add.
        Waits.until(() -> main.getFragmentManager().findFragmentById(R.id.left_drawer) == null);
    }

    @Test
    public void serviceUrlsAreFetchedKeptAndReadBack() throws Exception {
        final MainActivity main = main();
        // A blank column name makes the fetch fail with error_wms_no_source; the name is restored
        // right after the click, before the assertion, so the later fetch in this test has a
        // column set.
        AppSettings.wmsColName = "";
        picker(main, 1).findViewById(R.id.btn_fetch_wms_services).performClick();
        AppSettings.wmsColName = "MAP_URL";
        assertEquals(main.getString(R.string.error_wms_no_source), ShadowToast.getTextOfLatestToast());

        final View picker = services(main);
        assertEquals(Arrays.asList(standIn.server.wmsUrl()), rows(picker, R.id.services_list));
        row(picker, R.id.services_list, 0).performClick();
        // Leaving the picker with back is followed by the services file for this server's key
        // filling up; its length is polled because it is not yet written when onBackPressed
        // returns.
        main.onBackPressed();
        final File file = main.getFileStreamPath(AppSettings.getServicesFileName(main.server.key));
        Waits.until(() -> file.length() > 0);
        // Each saved line is the URL, a pipe and a flag; the row checked above gives the flag 1.
        assertEquals(Arrays.asList(standIn.server.wmsUrl() + "|1"), Files.readAllLines(file.toPath()));

        // as after a restart of the app: the list comes from the file
        final Field cache = Class.forName("pl.renrarex.procesy5.filter.ItemsCache").getDeclaredField("cache");
        // Clearing the static cache map of ItemsCache by reflection makes the reopened picker take
        // its list from the saved file rather than from memory.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        final View again = picker(main, 1);
        Waits.until(() -> rows(again, R.id.services_list).size() > 0);
        assertTrue(row(again, R.id.services_list, 0).isChecked());
        assertEquals(standIn.server.wmsUrl(), row(again, R.id.services_list, 0).getText().toString());
    }

    @Test
    public void layersOfTheCheckedServicesAreListedAndSearched() {
        final MainActivity main = main();
        final View picker = services(main);
        ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0).performClick();
        picker.findViewById(R.id.btn_fetch_wms_layers).performClick();
        // With URLs fetched but none checked, a layer fetch only shows message_select_url, which
        // names the services tab.
        assertEquals(main.getString(R.string.message_select_url, main.getString(R.string.title_wms_tab_url_addresses)),
                ShadowToast.getTextOfLatestToast());

        final View listed = layers(picker);
        // the root layer (no Name) is left out; children come before their group
        assertEquals(Arrays.asList("ortho", "topo", "base", "water"), rows(listed, R.id.layers_list));
        final SearchView search = listed.findViewById(R.id.search);
        // The search view is expanded first, then the query is applied without submitting; a query
        // longer than one character ignores case, so WAT finds water.
        search.setIconified(false);
        search.setQuery("WAT", false);
        assertEquals(Arrays.asList("water"), rows(listed, R.id.layers_list));

        // a fetch is cancelled while it runs: nothing is listed
        listed.findViewById(R.id.btn_fetch_wms_layers).performClick();
        // Cancel is pressed right after the fetch starts; afterwards the list is empty rather than
        // still showing the four rows.
        listed.findViewById(R.id.btn_cancel).performClick();
        Waits.until(() -> listed.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        assertEquals(Arrays.asList(), rows(listed, R.id.layers_list));
    }

    @Test
    public void aFetchRunningWhenTheScreenIsRecreatedEndsAndThePickerWorksAgain() {
        final MainActivity main = main();
        final View picker = picker(main, 1);
        final WmsFragment fragment = Waits.fragment(main, WmsFragment.class);
        // The delay keeps the services fetch running while the activity is recreated; it is reset
        // to 0 at once so the later fetch answers quickly.
        standIn.server.delay = 2000;
        picker.findViewById(R.id.btn_fetch_wms_services).performClick();
        main.recreate();
        standIn.server.delay = 0;
        // The wait uses the fragment and view captured before recreation, so it passes only once
        // that same fragment is added again and its progress layout is hidden.
        Waits.until(() -> fragment.isAdded() && picker.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE);
        // A second fetch must list the URL, which shows the interrupted fetch left the picker
        // usable.
        picker.findViewById(R.id.btn_fetch_wms_services).performClick();
        Waits.until(() -> rows(picker, R.id.services_list).size() > 0);
    }

    @Test
    public void checkedLayersAreAddedToTheTreeOnce() {
        final MainActivity main = main();
        addTwo(main);
        final ArrayList<String> titles = new ArrayList<>();
        // The tree shows layer titles rather than the names listed in the picker, so ortho and
        // base appear as Orthophoto and Base maps, in the order added.
        for (final LayerNode node : main.layerAdapter.rootItems) {
            titles.add(node.getTitle());
        }
        assertEquals(Arrays.asList("Orthophoto", "Base maps"), titles);
        // the WMS stripe: 2 of the 4 layers listed
        assertEquals(2, main.layerAdapter.session.wmsSourceCount);
        assertEquals(4, main.layerAdapter.session.distinctValues);

        final View picker = picker(main, 0);
        // Row 0 (ortho) is already in the tree, so its click leaves it unchecked; row 1 (topo) is
        // not, so its click checks it.
        row(picker, R.id.layers_list, 0).performClick();
        row(picker, R.id.layers_list, 1).performClick();
        assertFalse(row(picker, R.id.layers_list, 0).isChecked());
        assertTrue(row(picker, R.id.layers_list, 1).isChecked());
    }

    @Test
    public void crsIsChosenInTheLayerSettings() {
        final MainActivity main = main();
        addTwo(main);
        final ViewGroup tree = (ViewGroup) ((ViewGroup) main.findViewById(R.id.layer_list)).getChildAt(0);
        // The inner group's first child is the first root item, Orthophoto; its popup button opens
        // that layer's menu.
        tree.getChildAt(0).findViewById(R.id.popup).performClick();
        Waits.until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu_wms item, which opens the
        // OptionDialog.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_wms));
        final OptionDialog dialog = Waits.fragment(main, OptionDialog.class);
        Waits.until(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        final Spinner spinner = dialog.getDialog().findViewById(R.id.spinner);
        // The CRS spinner starts on EPSG:3857 and lists EPSG:2180 second; picking position 1 and
        // pressing the positive button sets the layer's SRS name.
        assertEquals("EPSG:3857", spinner.getSelectedItem());
        assertEquals("EPSG:2180", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final WmsLayer layer = (WmsLayer) main.layerAdapter.rootItems.get(0);
        // Waiting until the dialog is no longer added lets the positive button's work finish
        // before the layer is read.
        Waits.until(() -> !dialog.isAdded());
        assertEquals("EPSG:2180", layer.getSrsName());
    }
}
