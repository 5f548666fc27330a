/*
 * Drives MainActivity under Robolectric through the layers panel and checks what reaches the layer
 * models, the files under external storage, the map script and the server's stored features. Each
 * test begins with start(), which opens the activity on the rule's WFS URL with fixed credentials.
 * The helpers fileBrowser, pick and confirm stand for a user's taps: open the File popup, choose
 * Read or Save, type a name, press the button and accept the alert. Loads and LayersIo writes run
 * in the background, so the steps poll with Waits.until, on loaded() or on !LayersIo.isBusy(),
 * before they read, overwrite or compare a file.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import pl.renrarex.procesy5.dialog.FileBrowserDialog;
import pl.renrarex.procesy5.dialog.StyleDialog;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.map.MapScriptBuilder;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.LayersIo;

/** The layers' style, the layers file, the saved state of the tree and the logout log entry. */
@RunWith(RobolectricTestRunner.class)
public class LayersJobsTest {

    /**
     * The rule gives the WFS URL that start() puts in the intent, and the server whose stored
     * features the logout test reads back.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * Returns the controller rather than the activity so that the restore test can pause, stop and
     * destroy the first instance itself.
     */
    private ActivityController<MainActivity> start() {
        final Intent intent = new Intent(App.instance, MainActivity.class).putExtra("URL", standIn.wfsUrl())
                .putExtra("USER", "worker").putExtra("PASS", "secret");
        // The tests write and read files under Environment.getExternalStorageDirectory(), so the
        // storage state is set to mounted before the activity is set up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's SD card
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MapJobsTest.pageLoaded(controller.get());
        return controller;
    }

    /**
     * True only when there are exactly the given number of layers and every one has finished
     * loading with at least one row; a layer that loads zero rows keeps this false, so a
     * Waits.until on it goes on polling.
     */
    private static boolean loaded(final MainActivity main, final int layers) {
        return main.layerAdapter.layers.size() == layers
                && main.layerAdapter.layers.stream().allMatch(layer -> !layer.loading && layer.getRowCount() > 0);
    }

    /** The panel's File button, then Read layers (0) or Save layers (1): the file browser at home. */
    private static FileBrowserDialog fileBrowser(final MainActivity main, final int item) {
        // Waits for any earlier browser to close and for any LayersIo job to end, so that the
        // popup and the fragment found next belong to this call and not to a browser still being
        // dismissed.
        Waits.until(() -> Waits.fragmentOrNull(main, FileBrowserDialog.class) == null && !LayersIo.isBusy());
        main.findViewById(R.id.btn_layers).performClick();
        Waits.until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the item found by id, so the item argument, 0 or 1,
        // is used as a menu item id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        final FileBrowserDialog browser = Waits.fragment(main, FileBrowserDialog.class);
        Waits.until(() -> browser.getDialog() != null);
        browser.getDialog().findViewById(R.id.btn4).performClick(); // home: it opens where it was left last
        return browser;
    }

    /**
     * Types the name into the input that shares a parent with the button, then presses the button;
     * a Save with "copy" produces copy.xml, so the browser adds the extension.
     */
    private static void pick(final FileBrowserDialog browser, final String name) {
        // the name input beside the button (the rows' names share its id)
        ((EditText) ((ViewGroup) browser.getDialog().findViewById(R.id.btn).getParent()).getChildAt(0)).setText(name);
        browser.getDialog().findViewById(R.id.btn).performClick();
    }

    /**
     * Idles the main looper after the click so that the work the positive button posts has run
     * before the next assertion.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void styleSavedReachesTheLayerAndTheMap() {
        final MainActivity main = start().get();
        MapJobsTest.addWfsTypes(main, 0);
        Waits.until(() -> loaded(main, 1));
        final TimelineModel hydrants = main.layerAdapter.layers.get(0);
        MapJobsTest.rows(main.findViewById(android.R.id.content), R.id.layer_list).getChildAt(0)
                .findViewById(R.id.content).performClick();
        // Menu item 3 opens the StyleDialog for the row selected just before.
        shadowOf(main).clickMenuItem(3);
        final StyleDialog dialog = Waits.fragment(main, StyleDialog.class);
        Waits.until(() -> dialog.getDialog() != null);
        final TextView hex = dialog.getDialog().findViewById(R.id.edit_text);
        hex.setText("ff0000");
        hex.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final SeekBar width = dialog.getDialog().findViewById(R.id.strokeSeekBar);
        // Two steps to the right leave the stroke width at 5, which the asserts below expect.
        for (int i = 0; i < 2; i++) {
            width.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> Waits.fragmentOrNull(main, StyleDialog.class) == null);

        // the fill follows the stroke's colour and keeps its own alpha
        assertEquals(0xffff0000, hydrants.strokeColor);
        assertEquals(0x5cff0000, hydrants.fillColor);
        assertEquals(5f, hydrants.strokeWidth, 0);
        // One script call carries the layer id, the fill and stroke as colour array literals and
        // the width written as the integer 5.
        assertTrue(MapJobsTest.sent(main, "p5.EditorApp.cmdSetFeaturesStyle(" + hydrants.layerId + ","
                + MapScriptBuilder.colorArrayLiteral(0x5cff0000) + "," + MapScriptBuilder.colorArrayLiteral(0xffff0000) + ",5);"));
    }

    /**
     * Reads a hand-written file with a collapsed group holding one WFS layer, followed by a WMS
     * layer, saves it as copy.xml, clears the tree, reads the copy back and saves over it; both
     * saves must give identical text.
     */
    @Test
    public void aSavedFileReadBackGivesTheSameTree() throws Exception {
        final MainActivity main = start().get();
        final File dir = Environment.getExternalStorageDirectory();
        Files.write(new File(dir, "water.xml").toPath(), ("<Layers><BBOX>18.5, 54.3, 18.8, 54.45</BBOX>"
                + "<Layer type=\"group\" collapsed=\"1\"><FullName>Water</FullName><Name>Water</Name><Title>Water</Title>"
                + "<Layer type=\"wfs\" user=\"\" url=\"" + standIn.wfsUrl() + "\"><FullName>default_db:hydrants</FullName>"
                + "<Name>hydrants</Name><Title>North hydrants</Title><RowCount>5</RowCount><Style><StrokeColor>#ffff0000</StrokeColor>"
                + "<StrokeWidth>4.0</StrokeWidth><FillColor>#5c00ff00</FillColor></Style><Filter><ogc:Filter><ogc:Not><ogc:PropertyIsEqualTo>"
                + "<ogc:PropertyName>STATUS</ogc:PropertyName><ogc:Literal>REMOVED</ogc:Literal></ogc:PropertyIsEqualTo>"
                + "</ogc:Not></ogc:Filter></Filter><Sort><SortBy asc=\"0\">NAME</SortBy></Sort><Table><Columns>"
                + "<Column name=\"ID\" order=\"1\"/><Column name=\"NAME\" order=\"0\"/><Column name=\"NOTE\" order=\"8\" display=\"0\"/></Columns></Table></Layer></Layer>"
                + "<Layer type=\"wms\" url=\"" + standIn.server.wmsUrl() + "\"><FullName>ortho</FullName><Name>ortho</Name>"
                + "<Title>Orthophoto</Title><CRS>EPSG:3857</CRS></Layer></Layers>").getBytes(StandardCharsets.UTF_8));
        pick(fileBrowser(main, 0), "water.xml");
        Waits.until(() -> loaded(main, 1));

        // the collapsed group hides its layer; the layer has the file's settings and reaches the map
        final LayerGroup group = (LayerGroup) main.layerAdapter.rootItems.get(0);
        final TimelineModel hydrants = (TimelineModel) group.children.get(0);
        // Two rows show, the group and the WMS layer; the hydrants row stays hidden under the
        // collapsed group.
        assertEquals(2, main.layerAdapter.visibleItems.size());
        assertEquals("North hydrants", hydrants.getTitle());
        final Map<String, SortMap.SortEntry> columns = SortMap.fromStruct(hydrants.columns).entries;
        // The order attributes, NAME 0 and ID 1, become the column indices; NOTE, written with
        // display="0", comes back with ascending false.
        assertEquals(0, columns.get("NAME").index);
        assertEquals(1, columns.get("ID").index);
        assertFalse(columns.get("NOTE").ascending);
        // The file's top-level BBOX becomes the current map's coordinates in the order written:
        // minX, minY, maxX, maxY.
        assertArrayEquals(new double[]{18.5, 54.3, 18.8, 54.45}, main.layerAdapter.currentMap.coords, 0);
        // The fill #5c00ff00 and stroke #ffff0000 from the file's Style reach addVectorLayer as
        // colour array literals.
        assertTrue(MapJobsTest.sent(main, "p5.EditorApp.layers.addVectorLayer(" + hydrants.layerId + ",obj,{color_fill:"
                + MapScriptBuilder.colorArrayLiteral(0x5c00ff00) + ",color_stroke:" + MapScriptBuilder.colorArrayLiteral(0xffff0000)));
        assertTrue(MapJobsTest.sent(main, "p5.EditorApp.layers.addWMSLayer('" + standIn.server.wmsUrl() + "',"
                + main.layerAdapter.rasterLayers.get(0).layerId + ",'ortho','EPSG:3857',"));

        pick(fileBrowser(main, 1), "copy");
        final File copy = new File(dir, "copy.xml");
        Waits.until(() -> copy.exists() && !LayersIo.isBusy());
        final byte[] saved = Files.readAllBytes(copy.toPath());

        // cleared, read back and saved over the copy (asked first): the same file
        main.findViewById(R.id.btn_remove).performClick();
        confirm();
        assertTrue(main.layerAdapter.rootItems.isEmpty());
        pick(fileBrowser(main, 0), "copy.xml");
        Waits.until(() -> loaded(main, 1));
        pick(fileBrowser(main, 1), "copy");
        // copy.xml already exists, so this Save raises the overwrite question, and confirm()
        // accepts it.
        confirm();
        Waits.until(() -> Waits.fragmentOrNull(main, FileBrowserDialog.class) == null && !LayersIo.isBusy());
        // The text is compared rather than the tree, so any change in what the writer emits after
        // a read makes the round trip fail.
        assertEquals(new String(saved, StandardCharsets.UTF_8), new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Joins the name texts of the browser's list rows, in list order, with single spaces, so a
     * test can compare whole orderings.
     */
    private static String names(final FileBrowserDialog browser) {
        final ViewGroup rows = MapJobsTest.rows(browser.getDialog().getWindow().getDecorView(), R.id.list);
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.append(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Saves a.xml beside an older 0.xml, then checks the overwrite question, the sort switch, the
     * missing-file alert and deleting a file.
     */
    @Test
    public void fileBrowserChecksNamesAsksBeforeOverwritingAndDeletingAndSorts() throws Exception {
        final MainActivity main = start().get();
        final File dir = Environment.getExternalStorageDirectory();
        final File older = new File(dir, "0.xml");
        Files.write(older.toPath(), "<Layers/>".getBytes(StandardCharsets.UTF_8));
        // A modification time of 1000 ms makes 0.xml older than the freshly saved a.xml, so name
        // order gives "0.xml a.xml" and newest first gives "a.xml 0.xml".
        older.setLastModified(1000);
        pick(fileBrowser(main, 1), "a");
        final File saved = new File(dir, "a.xml");
        Waits.until(() -> saved.exists() && !LayersIo.isBusy());

        // an existing name is asked about; cancelled, the browser stays and nothing is written
        final FileBrowserDialog save = fileBrowser(main, 1);
        // The content is replaced with "mine" so that the check after the cancel can show nothing
        // was written.
        Files.write(saved.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        pick(save, "a");
        assertEquals(main.getString(R.string.title_overwrite_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(save.getDialog().isShowing());
        assertEquals("mine", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        // by name or newest first, the button switches
        final String first = names(save);
        save.getDialog().findViewById(R.id.btn2).performClick();
        // Neither order is assumed to come first; the set comparison only requires btn2 to switch
        // from one of the two orders to the other.
        assertEquals(new HashSet<>(Arrays.asList("0.xml a.xml", "a.xml 0.xml")), new HashSet<>(Arrays.asList(first, names(save))));
        save.dismiss();

        // a missing file cannot be opened; a chosen one is deleted once confirmed
        final FileBrowserDialog open = fileBrowser(main, 0);
        pick(open, "none.xml");
        assertEquals(main.getString(R.string.message_file_does_not_exist),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(open.getDialog().isShowing());
        // Clicks the a.xml row: index 0 when the list starts with it (newest first), otherwise
        // index 1.
        MapJobsTest.rows(open.getDialog().getWindow().getDecorView(), R.id.list).getChildAt(names(open).startsWith("a") ? 0 : 1)
                .performClick();
        // the chosen file's name edited to a missing one is not opened either
        final AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        pick(open, "none.xml");
        // A new alert appears after the second pick and the browser stays open, so selecting a row
        // does not let an edited, missing name be opened.
        assertNotSame(missing, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(open.getDialog().isShowing());
        // btn5 deletes the selected a.xml once confirmed; afterwards the list shows only 0.xml.
        open.getDialog().findViewById(R.id.btn5).performClick();
        confirm();
        assertFalse(saved.exists());
        assertEquals("0.xml", names(open));
    }

    /**
     * Loads the WFS types 0 and 2, takes the first activity through pause, stop and destroy, and
     * checks that a new start restores the second layer's title, stroke, row count and fill.
     */
    @Test
    public void theTreeIsSavedOnLeavingAndRestoredOnTheNextStart() {
        final ActivityController<MainActivity> first = start();
        MapJobsTest.addWfsTypes(first.get(), 0, 2);
        Waits.until(() -> loaded(first.get(), 2));
        final TimelineModel parcels = first.get().layerAdapter.layers.get(1);
        first.pause().stop().destroy();
        // The next start waits until LayersIo is no longer busy, so it reads the tree written when
        // the first activity was left.
        Waits.until(() -> !LayersIo.isBusy());

        final MainActivity next = start().get();
        Waits.until(() -> loaded(next, 2));
        final TimelineModel restored = next.layerAdapter.layers.get(1);
        assertEquals(parcels.getTitle(), restored.getTitle());
        assertEquals(parcels.strokeColor, restored.strokeColor);
        assertEquals(parcels.getRowCount(), restored.getRowCount());
        assertTrue(MapJobsTest.sent(next, "p5.EditorApp.layers.addVectorLayer(" + restored.layerId + ",obj,{color_fill:"
                + MapScriptBuilder.colorArrayLiteral(parcels.fillColor)));
    }

    /**
     * Follows the logout path: the service's task removal schedules an alarm, the alarm starts
     * LogActivity, and that activity sends the entry once a position arrives.
     */
    @Test
    public void removingTheTaskLogsTheLogoutWithAPosition() {
        final Application app = (Application) App.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInJobsTest.mainScreen();

        // the system tells the service MainActivity started, then fires the alarm it set
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CloseGuardService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CloseGuardService.class, service).create().get().onTaskRemoved(null);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        final Intent log = shadowOf(app).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        final LogActivity screen = Robolectric.buildActivity(LogActivity.class, log).setup().get();

        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(18.6571);
        fix.setLatitude(54.3612);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent again on every poll until LogActivity finishes, so the test does not
        // depend on when the activity begins listening for positions.
        Waits.until(() -> {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return screen.isFinishing();
        });
        Map<String, String> entry = null;
        // Keeps the last row whose WORK_DECLARE_INFO is LOGOUT_FINISHED; if no row matches, entry
        // stays null and the next assert fails.
        for (final Map<String, String> row : standIn.server.features("default_db:worker_gps_log")) {
            entry = "LOGOUT_FINISHED".equals(row.get("WORK_DECLARE_INFO")) ? row : entry;
        }
        // The stored geometry holds longitude before latitude, 18.6571 then 54.3612, in the order
        // the fix was set.
        assertEquals("18.6571,54.3612", entry.get("the_geom"));
        assertFalse(entry.containsKey("WORK_DECLARE_TYPE"));
    }
}
