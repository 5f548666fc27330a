/*
 * A preference screen that mirrors SharedPreferences into AppSettings static fields and into
 * WfsUrlBuilder.dbUrl. onCreate inflates the screen, fills every summary, and makes the db_url
 * entry open a UrlDialog whose callbacks either store the URL or finish the host activity with it.
 * The change listener is registered only between onResume and onPause, so edits reach AppSettings
 * only while the screen is visible. Each changed value is parsed, clamped and written back in
 * normal form. Any parse or type failure clears the whole preference file.
 */
package pl.renrarex.procesy5;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import pl.renrarex.procesy5.dialog.UrlDialog;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class SettingsFragment extends PreferenceFragment
implements SharedPreferences.OnSharedPreferenceChangeListener, UrlDialog.IUrlDialogListener
{
    /**
     * Parses the stored string, rounds it to two decimals and clamps it to [min, max]; bad text
     * falls back to def. For example, "12.345" becomes 1234.5, which rounds to 1235 and then
     * 12.35, inside 6–48, so "12.35" is saved. "20.0" becomes 20 and is saved as "20", and "99"
     * with a max of 48 is saved as "48".
     */
    private float readFloatPref(final SharedPreferences prefs, final String key, float def, final float min, final float max) {
        final String tmpString = prefs.getString(key, String.valueOf(def));
        float df = def;
        try {
            df = Float.parseFloat(tmpString);
            //round two decimal points float
            df = Math.round(df * 100.0) / 100.0f;
            if (df < min) {
                df = min;
            } else if (df > max) {
                df = max;
            }
        } catch (NumberFormatException ignore) {
            df = def;
        }
        String formattedValue;
        // A whole value drops its fraction, so 20.0 shows as "20" rather than "20.0".
        if (df - (int) df == 0.0f) {
            formattedValue = String.valueOf((int) df);
        } else {
            formattedValue = String.valueOf(df);
        }
        findPreference(key).setSummary(formattedValue);
        //save trimmed value
        if (!tmpString.equals(formattedValue)) {
            prefs.edit().putString(key, formattedValue).apply();
        }
        return df;
    }

    /**
     * Returns the parsed value, but a negative number becomes 0 and unparsable text becomes def.
     * In both of those cases the corrected value is saved back; a later event for the same key
     * then finds valid text and writes nothing. There is no upper limit, so "-5" is saved as "0"
     * while "99999" is kept.
     */
    private static int readIntPref(final SharedPreferences prefs, final String key, final int def) {
        final String tmpString = prefs.getString(key, String.valueOf(def));
        int df = def;
        boolean reset = false;
        try {
            df = Integer.parseInt(tmpString);
            if (df < 0) {
                df = 0;
                reset = true;
            }
        } catch (NumberFormatException ignore) {
            df = def;
            reset = true;
        }
        if (reset) {
            prefs.edit().putString(key, String.valueOf(df)).apply();
        }
        return df;
    }

    //preserve . but trim .0 (float)
    private static String formatAndSetText(final EditTextPreference pref, final float value) {
        String tmp;
        if (value - (int) value == 0.0f) {
            tmp = String.valueOf((int) value);
        } else {
            tmp = String.valueOf(value);
        }
        // setText stores the value in the preference, so an unset entry is filled from the current
        // AppSettings value.
        pref.setText(tmp);
        return tmp;
    }

    /**
     * Walks the tree depth-first and sets each leaf's summary. An edit field with no saved text is
     * seeded from AppSettings, but only for the five keys listed; any other unset key ends with a
     * null summary.
     */
    private void updateSummaries(final Preference pref) {
        if (pref instanceof PreferenceGroup) {
            final PreferenceGroup group = (PreferenceGroup) pref;
            for (int cc = 0; cc < group.getPreferenceCount(); cc++) {
                updateSummaries(group.getPreference(cc));
            }
        } else {
            try {
                if (pref instanceof EditTextPreference) {
                    final EditTextPreference tmp = (EditTextPreference) pref;
                    String value = tmp.getText();
                    if (value == null) {
                        //reset preference state
                        switch (pref.getKey()) {
                            case "tab_font_size":
                                value =  formatAndSetText(tmp, AppSettings.tabFontSize);
                            break;
                            case "tabh_font_size":
                                value = formatAndSetText(tmp, AppSettings.tabHeaderFontSize);
                            break;
                            case "tab_cell_spc":
                                value = formatAndSetText(tmp, AppSettings.tabCellSpacing);
                            break;
                            case "conn_max":
                                value = String.valueOf(AppSettings.connMax);
                                tmp.setText(value);
                            break;
                            case "conn_timeout":
                                value = String.valueOf(AppSettings.connTimeout);
                                tmp.setText(value);
                                // The seconds suffix is added only to the summary; the stored text
                                // stays a bare number.
                                value += " " + getString(R.string.seconds);
                            break;
                        }
                    }
                    pref.setSummary(value);
                } else if (pref instanceof ListPreference) {
                    final ListPreference tmp = (ListPreference) pref;
                    String value = tmp.getValue();
                    // Only layer_type gets a description in its summary; any other list shows its
                    // raw value.
                    switch (pref.getKey()) {
                        case "layer_type":
                            if (value == null) {
                                //reset preference state
                                tmp.setValue(String.valueOf(AppSettings.layerType)); //save value
                            }
                            value = AppSettings.getLayerTypeDesc(AppSettings.layerType);
                        break;
                    }
                    pref.setSummary(value);
                }
            } catch (final Exception ignore) {
                //if old/corrupted preference value persist reset preferences
                pref.getSharedPreferences().edit().clear().apply();
            }
        }
    }

    @Override
    public void onSignIn(final UrlDialog dialog, final String urlString) {
        dialog.dismiss();
        ((SettingsActivity) getActivity()).finishWithUrl(urlString);
    }

    @Override
    public void onUrlChanged(final String urlString) {
        AppSettings.setDbUrl(urlString);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        updateSummaries(getPreferenceScreen());

        final Preference dbUrlPref = getPreferenceScreen().findPreference("db_url");
        final Bundle bundle = getArguments();
        // Only the presence of the "main" key matters; its value is never read.
        final boolean main = bundle != null && bundle.containsKey("main");
        dbUrlPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The dialog starts from WfsUrlBuilder.dbUrl, which the db_url branch of the
                // change listener keeps in sync.
                UrlDialog.newInstance(WfsUrlBuilder.dbUrl, main).show(getFragmentManager(), null);
                return true;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while the screen is paused are
        // not applied here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
        try {
            switch (key) {
                case "db_url": {
                    final String value = prefs.getString(key, "");
                    findPreference(key).setSummary(value);
                    WfsUrlBuilder.dbUrl = value;
                } break;
                case "conn_max": {
                    // The current AppSettings value is the fallback, so bad text restores the last
                    // good setting.
                    AppSettings.connMax = readIntPref(prefs, key, AppSettings.connMax);
                    findPreference(key).setSummary("" + AppSettings.connMax);
                } break;
                case "conn_timeout": {
                    AppSettings.connTimeout = readIntPref(prefs, key, AppSettings.connTimeout);
                    findPreference(key).setSummary(AppSettings.connTimeout + " " + getString(R.string.seconds));
                } break;
                case "tab_font_size": {
                    // Font sizes are clamped to 6–48 and cell spacing to 0–64. readFloatPref also
                    // updates the summary itself.
                    AppSettings.tabFontSize = readFloatPref(prefs, key, AppSettings.tabFontSize, 6.0f, 48.0f);
                } break;
                case "tabh_font_size": {
                    AppSettings.tabHeaderFontSize = readFloatPref(prefs, key, AppSettings.tabHeaderFontSize, 6.0f, 48.0f);
                } break;
                case "tab_cell_spc": {
                    AppSettings.tabCellSpacing = readFloatPref(prefs, key, AppSettings.tabCellSpacing, 0.0f, 64.0f);
                } break;
                case "tab_h_scroll": {
                    AppSettings.tabHScroll = prefs.getBoolean(key, true);
                } break;
                case "hit": {
                    // These keys are read as ints or booleans, unlike the string-backed number
                    // fields. A stored value of another type makes the getter throw, which leads
                    // to the catch below.
                    AppSettings.setHits(prefs.getInt(key, 0));
                } break;
                case "cluster_font": {
                    AppSettings.setClusterFont(prefs.getInt(key, 0));
                } break;
                case "cluster_dist": {
                    AppSettings.setClusterDist(prefs.getInt(key, 0));
                } break;
                case "cluster_zoom": {
                    AppSettings.setClusterZoom(prefs.getInt(key, 0));
                } break;
                case "map_vector": {
                    AppSettings.setMapVector(prefs.getBoolean(key, false));
                } break;
                case "app_cache": {
                    AppSettings.setAppCache(prefs.getBoolean(key, false));
                } break;
                case "fetch_hits": {
                    AppSettings.setFetchHits(prefs.getBoolean(key, true));
                } break;
                case "layer_type": {
                    // Integer.valueOf throws on text that is not a number, which also ends in the
                    // catch and a full reset.
                    final int layerType = Integer.valueOf(prefs.getString(key, "0"));
                    AppSettings.setLayerType(layerType);
                    findPreference(key).setSummary(AppSettings.getLayerTypeDesc(layerType));
                } break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            //clear corrupted preferences
            prefs.edit().clear().apply();
        }
    }
}
