/*
 * Runs the settings screens under Robolectric and follows each change to where it lands:
 * AppSettings, the map's scripts, the address file api.txt, LayerStore and the server the main
 * screen is signed in to. Static helpers open Settings from an activity's menu, tap a preference
 * by key, type into a text preference's dialog and add an address in the URL dialog;
 * SettingsRulesTest reuses type and urlDialog. The last two tests call RequestManager directly to
 * check how the tasks dialog lists, counts and cancels slow and failing requests.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.cache.LayerStore;
import pl.renrarex.procesy5.dialog.SignInDialog;
import pl.renrarex.procesy5.dialog.TasksDialog;
import pl.renrarex.procesy5.dialog.UrlDialog;
import pl.renrarex.procesy5.filter.WfsFragment;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;
import server.GisServer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** The main screen as the sign-in screen opens it, with the address list that screen has read. */
    static MainActivity main(final String url) {
        // LayerStore is filled first with a single entry for url, so the main screen and its URL
        // dialog find the address list already read.
        LayerStore.setLayers(new LayerStore.Layer[] {new LayerStore.Layer("default", url, true)});
        final Intent intent = new Intent(App.instance, MainActivity.class).putExtra("URL", url)
                .putExtra("USER", "worker").putExtra("PASS", "secret");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens Settings from the activity's menu as the user does. */
    static SettingsActivity settings(final Activity from) {
        // The menu click records the Settings intent without starting it. peekNextStartedActivity
        // reads that intent but leaves it queued, which is why signInAgainSwitchesTheServer can
        // still take it later with getNextStartedActivity.
        shadowOf(from).clickMenuItem(R.id.menu_settings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(from).peekNextStartedActivity()).setup().get();
    }

    /** Taps a preference row of the settings list. */
    static void tap(final SettingsActivity settings, final String key) {
        // Positions in the preference screen's root adapter match the list's item positions, so a
        // preference found at index i is clicked at list position i.
        final PreferenceScreen screen = Waits.fragment(settings, SettingsFragment.class).getPreferenceScreen();
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            final Object item = screen.getRootAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, i, i);
            }
        }
    }

    /** Types a value into a text preference's dialog and presses OK. */
    static void type(final SettingsActivity settings, final String key, final String value) {
        tap(settings, key);
        // The dialog the tap just opened is the latest one, and its edit field has the framework
        // id android.R.id.edit.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(() -> true);
    }

    static Dialog urlDialog(final SettingsActivity settings) {
        // Tapping db_url shows the UrlDialog fragment; its dialog exists only after the fragment
        // is shown, hence the wait.
        tap(settings, "db_url");
        final UrlDialog fragment = Waits.fragment(settings, UrlDialog.class);
        Waits.until(() -> fragment.getDialog() != null);
        return fragment.getDialog();
    }

    /** Adds an address in the URL dialog and chooses it. */
    static void addAndChoose(final Dialog dialog, final String name, final String url) {
        dialog.findViewById(R.id.btn_add).performClick();
        ((EditText) dialog.findViewById(R.id.edit_api_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_api_url)).setText(url);
        dialog.findViewById(R.id.btn_ok).performClick();
        final Spinner spinner = dialog.findViewById(R.id.spn_api);
        // After OK the new address is expected at the end of the spinner, so choosing the last
        // item selects it.
        spinner.setSelection(spinner.getCount() - 1);
        Waits.until(() -> true);
    }

    @Test
    public void aSettingReachesAppSettingsAndTheMap() {
        final MainActivity main = main(standIn.wfsUrl());
        final MapFragment map = main.getMapFragment();
        // Marking the page finished lets map scripts go out at once instead of being held back.
        map.pageFinished();
        final SettingsActivity settings = settings(main);
        // 16.456 is stored and shown as 16.46. The cluster step 3 becomes a distance of 15 in
        // AppSettings and in the map script, while the summary keeps the typed 3.
        type(settings, "tab_font_size", "16.456");
        type(settings, "cluster_dist", "3");
        assertEquals(16.46f, AppSettings.tabFontSize, 0f);
        assertEquals(15, AppSettings.clusterDist);
        assertTrue(map.sentScripts.contains("p5.EditorApp.layers.setDefaultClusterDist(15);"));
        final SettingsFragment fragment = Waits.fragment(settings, SettingsFragment.class);
        assertEquals("16.46", fragment.findPreference("tab_font_size").getSummary());
        assertEquals("3", fragment.findPreference("cluster_dist").getSummary());
    }

    @Test
    public void anAddressAddedAndChosenIsTheSignInScreensNextTime() {
        // Clearing LayerStore makes the sign-in screen read the address list itself.
        LayerStore.layers = null;
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Waits.until(() -> signIn.findViewById(R.id.btn_sign_in).isEnabled());
        final SettingsActivity settings = settings(signIn);
        final Dialog dialog = urlDialog(settings);
        // When opened from the sign-in screen's settings, the URL dialog hides its own sign-in
        // button.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_sign_in).getVisibility());
        // Points at the same server through another host name, so the URL differs from the first
        // entry.
        final String second = standIn.wfsUrl().replace("127.0.0.1", "localhost");
        addAndChoose(dialog, "second", second);
        dialog.cancel();
        // api.txt gains a second line for the new entry in the form name|url|flag, with flag 1 on
        // the chosen entry; the row at index 1 of the settings list shows the chosen URL as its
        // summary.
        Waits.until(() -> FileStorage.readLines("api.txt") != null && FileStorage.readLines("api.txt").length == 2);
        assertEquals(second, AppSettings.getDbUrl());
        assertEquals("second|" + second + "|1", FileStorage.readLines("api.txt")[1]);
        final ListView list = settings.findViewById(android.R.id.list);
        final ViewGroup row = (ViewGroup) list.getAdapter().getView(1, list.getChildAt(1), list);
        assertEquals(second, ((TextView) row.findViewById(R.id.summary)).getText().toString());

        // the next start of the app reads the file and signs in to the chosen address
        LayerStore.layers = null;
        // Both the cached list and the current address are reset, so the next sign-in screen must
        // restore them from api.txt.
        WfsUrlBuilder.dbUrl = "";
        final SignInActivity next = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Waits.until(() -> next.findViewById(R.id.btn_sign_in).isEnabled());
        assertEquals(second, WfsUrlBuilder.dbUrl);
        assertEquals("second", LayerStore.getSelectedLayer().name);
    }

    @Test
    public void anAddressIsAddedToAnEmptiedList() {
        final Dialog dialog = urlDialog(settings(main(standIn.wfsUrl())));
        // Removing asks for confirmation in a second dialog; only that dialog's positive button
        // empties the list.
        dialog.findViewById(R.id.btn_remove).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(() -> LayerStore.getLayers().length == 0);
        addAndChoose(dialog, "second", standIn.wfsUrl());
        assertEquals(1, LayerStore.getLayers().length);
        assertEquals("second", LayerStore.getLayers()[0].name);
    }

    @Test
    public void signInAgainSwitchesTheServer() {
        // A second server is started for the switch and stopped in finally whatever the outcome.
        final GisServer other = GisServer.start(0, "stubs/server/seed.xml");
        try {
            final MainActivity main = main(standIn.wfsUrl());
            // A one-element array lets the listener lambda record the ServerSettings it is told
            // about.
            final ServerSettings[] told = new ServerSettings[1];
            main.addOnSourceChangedListener(source -> told[0] = source);
            final SettingsActivity settings = settings(main);
            final Dialog dialog = urlDialog(settings);
            addAndChoose(dialog, "other", other.wfsUrl());
            // Signing in from the URL dialog finishes Settings. Its result is then delivered to
            // the main screen by hand, which opens the sign-in dialog.
            dialog.findViewById(R.id.btn_sign_in).performClick();
            assertTrue(settings.isFinishing());
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(settings).getResultCode(),
                    shadowOf(settings).getResultIntent());

            final SignInDialog signIn = Waits.fragment(main, SignInDialog.class);
            Waits.until(() -> signIn.getDialog() != null);
            ((EditText) signIn.getDialog().findViewById(R.id.username)).setText("admin");
            ((EditText) signIn.getDialog().findViewById(R.id.password)).setText("secret");
            signIn.getDialog().findViewById(R.id.btn_sign_in).performClick();
            // A wrong password brings the unauthorized toast and leaves the main screen on the
            // first server.
            Waits.until(() -> main.getString(R.string.net_unauthorized_access).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(standIn.wfsUrl(), main.server.host);
            ((EditText) signIn.getDialog().findViewById(R.id.password)).setText("admin123");
            signIn.getDialog().findViewById(R.id.btn_sign_in).performClick();
            // With the right password the host and user switch, and the listener gets the same
            // ServerSettings object the screen now holds.
            Waits.until(() -> told[0] != null);
            assertEquals(other.wfsUrl(), main.server.host);
            assertEquals("admin", main.server.user);
            assertEquals(main.server, told[0]);

            // the WFS picker now lists the other server's layers
            main.findViewById(R.id.btn_wfs).performClick();
            final WfsFragment picker = Waits.fragment(main, WfsFragment.class);
            Waits.until(() -> picker.getView() != null);
            // Fetching in the WFS picker fills the capability cache under the new server's key.
            picker.getView().findViewById(R.id.btn_fetch).performClick();
            Waits.until(() -> CapabilityCache.getLayerList(main.server.key) != null);
        } finally {
            other.stop();
        }
    }

    @Test
    public void aSlowRequestIsListedAndCancelled() {
        final MainActivity main = main(standIn.wfsUrl());
        // Idling one second of main-looper time lets the toolbar build its menu, whose item 1
        // opens the tasks dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the toolbar makes its menu
        shadowOf(main).clickMenuItem(1);
        final TasksDialog tasks = Waits.fragment(main, TasksDialog.class);
        Waits.until(() -> tasks.getDialog() != null);
        final ViewGroup rows = (ViewGroup) ((ViewGroup) tasks.getDialog().findViewById(R.id.list)).getChildAt(0);
        // A request to a path the server lacks ends as Error; later that row's button shows a
        // dialog whose message contains 404.
        RequestManager.enqueueRequest("failed", "", main.server.authHeader, "h", standIn.wfsUrl() + "/none", 0,
                new FeatureCollectionParser(), null, true, 0, null);
        Waits.until(() -> rows.getChildCount() == 1 && status(rows, 0).equals("Error"));
        // With a 10 s delay on the server the next two requests stay open. Rows are listed newest
        // first, so second is row 0 and Waiting, first is row 1 and In progress, and the failed
        // request moves to row 2; the menu title counts one active request.
        standIn.server.delay = 10000;
        final String url = standIn.wfsUrl() + "?SERVICE=WFS&REQUEST=GetFeature&TYPENAME=default_db:hydrants";
        for (final String title : new String[] {"first", "second"}) {
            RequestManager.enqueueRequest(title, "hydrants", main.server.authHeader, "g", url, 0, new FeatureCollectionParser(),
                    null, true, 0, null);
        }
        Waits.until(() -> rows.getChildCount() == 3 && status(rows, 1).equals("In progress"));
        assertEquals("second", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Waiting", status(rows, 0));
        assertEquals("Tasks (1)", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1).getTitle().toString());

        // Cancelling both open requests marks them Cancelled, brings the active count to zero and
        // drops the count from the menu title.
        rows.getChildAt(0).findViewById(R.id.btn).performClick();
        rows.getChildAt(1).findViewById(R.id.btn).performClick();
        Waits.until(() -> status(rows, 0).equals("Cancelled") && status(rows, 1).equals("Cancelled"));
        assertEquals(0, RequestManager.getActiveCount());
        assertEquals("Tasks", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(1).getTitle().toString());

        rows.getChildAt(2).findViewById(R.id.btn).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != tasks.getDialog());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("404"));
    }

    @Test
    public void aRequestStartedBesideAnotherIsCancelledAfterItsDelay() {
        // Both requests hit the delayed server; first is queued with flag true and delay 0, second
        // with flag false and delay 300.
        standIn.server.delay = 10000;
        final String url = standIn.wfsUrl() + "?SERVICE=WFS&REQUEST=GetFeature&TYPENAME=default_db:hydrants";
        final String auth = pl.renrarex.procesy5.net.HttpRequest.basicAuth("worker", "secret");
        final int first = RequestManager.enqueueRequest("first", "", auth, "a", url, 0, new FeatureCollectionParser(), null, true, 0, null);
        // enqueueRequest returns an id that indexes getRequests() and is also what cancel takes.
        final RequestManager.Request<?> second = RequestManager.getRequests().get(RequestManager.enqueueRequest("second", "", auth, "b",
                url, 0, new FeatureCollectionParser(), null, false, 300, null));
        // After 300 ms of main-looper time, second is expected to be in state 4; first is then
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(4, second.state);
        RequestManager.cancel(first);
    }

    /**
     * Reads the status text of a task row.
     */
    private static String status(final ViewGroup rows, final int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.txt2)).getText().toString();
    }
}
