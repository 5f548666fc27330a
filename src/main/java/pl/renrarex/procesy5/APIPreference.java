package pl.renrarex.procesy5;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

/**
 * Preference row that always shows WfsUrlBuilder.dbUrl as its summary instead of a stored
 * value.
 */
public final class APIPreference extends Preference {
    public APIPreference(Context context) {
        super(context);
    }

    public APIPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final View onCreateView(ViewGroup parent) {
        // The view built by super is thrown away. Returns null when no inflater service is
        // available.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.api_preference, parent, false);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            summary.setText(WfsUrlBuilder.dbUrl);
        }
        return view;
    }

    /** A recycled row is only bound again, so the summary is refreshed here too. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ((TextView) view.findViewById(R.id.summary)).setText(WfsUrlBuilder.dbUrl);
    }
}
