package pl.renrarex.procesy5;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference that stores its value as an int, for the keys AppSettings and SettingsFragment
 * read with getInt (hit, cluster_dist, cluster_font, cluster_zoom). Its summary is the value.
 */
public final class IntPreference extends EditTextPreference {
    public IntPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only whole numbers are kept; any other text leaves the stored value as it was. */
    @Override
    public void setText(final String text) {
        if (text != null && text.matches("\\d{1,9}")) {
            super.setText(text);
            setSummary(text);
        }
    }

    @Override
    protected boolean persistString(final String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(final String defaultReturnValue) {
        return String.valueOf(getPersistedInt(0));
    }
}
