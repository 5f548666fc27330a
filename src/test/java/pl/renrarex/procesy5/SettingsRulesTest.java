/*
 * Checks the rules applied to settings and addresses: how AppSettings.load scales and reads stored
 * preferences and what one it cannot parse does, how typed values are clamped or replaced, and how
 * api.txt is parsed, marked and deleted. It also checks how the URL dialog validates, edits and
 * removes addresses. Typing and dialog handling reuse the helpers of SettingsJobsTest.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.renrarex.procesy5.cache.LayerStore;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * These are the default SharedPreferences that AppSettings reads and writes, so tests can seed
     * and inspect them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.instance);

    @Test
    public void loadScalesTheStoredStepsAndACorruptValueClearsEverySetting() {
        // Stored cluster steps 3 and 4 load as 15 and 12; conn_max is kept as a string and parsed
        // to 5.
        prefs.edit().putInt("cluster_dist", 3).putInt("cluster_font", 4).putString("conn_max", "5")
                .putString("db_url", "http://a/wfs").commit();
        AppSettings.load(App.instance);
        assertEquals(15, AppSettings.clusterDist);
        assertEquals(12, AppSettings.clusterFont);
        assertEquals(5, AppSettings.connMax);

        // big cannot be read as a font size. Load then clears every stored preference, as the
        // empty map shows, while values read before that key are already in AppSettings.
        prefs.edit().putString("conn_max", "2").putString("tab_font_size", "big").commit();
        AppSettings.load(App.instance);
        assertEquals(2, AppSettings.connMax); // read before the failing key
        assertEquals(15, AppSettings.clusterDist); // after it: kept
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void aBadValueIsClampedOrReplaced() {
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final SettingsFragment fragment = Waits.fragment(settings, SettingsFragment.class);
        // Set first so that the unparsable spacing falls back to this current value and is stored
        // as 4.
        AppSettings.tabCellSpacing = 4f;
        SettingsJobsTest.type(settings, "tab_font_size", "100");
        SettingsJobsTest.type(settings, "tab_cell_spc", "wide");
        SettingsJobsTest.type(settings, "conn_max", "-2");
        SettingsJobsTest.type(settings, "hit", "x");
        // 100 is clamped to 48 in AppSettings, the preference and its summary; -2 for conn_max
        // becomes 0, and x for hit is stored as the int 0.
        assertEquals(48f, AppSettings.tabFontSize, 0f);
        assertEquals("48", prefs.getString("tab_font_size", null));
        assertEquals("48", fragment.findPreference("tab_font_size").getSummary());
        assertEquals("4", prefs.getString("tab_cell_spc", null));
        assertEquals(0, AppSettings.connMax);
        assertEquals("0", prefs.getString("conn_max", null));
        assertEquals(0, prefs.getInt("hit", -1));
    }

    @Test
    public void theAddressFileIsWrittenReadAndDeletedWhenEmpty() {
        // The middle line is not in name|url|flag form and is dropped, leaving two entries.
        FileStorage.writeLines("api.txt", new ArrayList<>(Arrays.asList("a|http://a/wfs|0", "broken line", "b|http://b/wfs|0")));
        LayerStore.layers = null;
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // no entry is marked: the first one is chosen and the file saved with the mark
        Waits.until(() -> signIn.findViewById(R.id.btn_sign_in).isEnabled()
                && FileStorage.readLines("api.txt")[0].endsWith("|1"));
        assertEquals(2, LayerStore.layers.length);
        assertEquals("http://a/wfs", WfsUrlBuilder.dbUrl);
        assertArrayEquals(new String[] {"a|http://a/wfs|1", "b|http://b/wfs|0"}, FileStorage.readLines("api.txt"));

        // With no entries left, saving deletes api.txt rather than writing an empty file.
        LayerStore.setLayers(null);
        LayerStore.saveLayers();
        Waits.until(() -> !App.instance.getFileStreamPath("api.txt").exists());
    }

    @Test
    public void anAddressNeedsANameAndAUniqueUrlAndIsRemovedAfterConfirmation() {
        LayerStore.setLayers(new LayerStore.Layer[] {new LayerStore.Layer("a", "http://a/wfs", true)});
        // The current address is entry a's, as after signing in to it.
        WfsUrlBuilder.dbUrl = "http://a/wfs";
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final Dialog dialog = SettingsJobsTest.urlDialog(settings);
        final Spinner spinner = dialog.findViewById(R.id.spn_api);
        dialog.findViewById(R.id.btn_add).performClick();
        ((EditText) dialog.findViewById(R.id.edit_api_url)).setText("http://b/wfs");
        // An empty name is refused with not_empty, a URL already in the list with url_exists; only
        // a named, new URL adds a second entry.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(settings.getString(R.string.message_not_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_api_name)).setText("b");
        ((EditText) dialog.findViewById(R.id.edit_api_url)).setText("http://a/wfs");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(settings.getString(R.string.message_url_exists), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_api_url)).setText("http://b/wfs");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(2, spinner.getCount());

        // editing keeps its own URL without a complaint, but may not take another entry's
        spinner.setSelection(1);
        // Editing entry b: changing only the name saves without a toast, while taking a's URL
        // shows one toast and leaves b's URL unchanged.
        dialog.findViewById(R.id.btn_edit).performClick();
        ((EditText) dialog.findViewById(R.id.edit_api_name)).setText("c");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("c", LayerStore.layers[1].name);
        final int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.btn_edit).performClick();
        ((EditText) dialog.findViewById(R.id.edit_api_url)).setText("http://a/wfs");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("http://b/wfs", LayerStore.layers[1].url);
        dialog.findViewById(R.id.btn_cancel).performClick();

        // Both entries stay in the list until the confirmation dialog's positive button is
        // pressed; after that the spinner falls back to a.
        dialog.findViewById(R.id.btn_remove).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(2, LayerStore.layers.length);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until(() -> LayerStore.layers.length == 1);
        assertEquals("a", ((LayerStore.Layer) spinner.getSelectedItem()).name);

        ((EditText) dialog.findViewById(R.id.url_map_table)).setText("db:MAPS");
        dialog.cancel();
        Waits.until(() -> "db:MAPS".equals(AppSettings.wmsTabName));
        assertEquals("db:MAPS", prefs.getString("wms_tab_name", null));
    }
}
