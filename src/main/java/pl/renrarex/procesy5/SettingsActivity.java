/*
 * Hosts a SettingsFragment, passes it the launching intent's extras such as the "main" flag, and
 * returns a chosen URL to the caller. A sign-in from UrlDialog dismisses the dialog and ends the
 * activity with RESULT_OK and the URL in the "URL" extra, which BaseActivity.onActivityResult
 * reads. A plain URL change is saved through AppSettings instead.
 */
package pl.renrarex.procesy5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.renrarex.procesy5.dialog.UrlDialog;
import pl.renrarex.procesy5.settings.AppSettings;

/**
 * Settings activity.
 */
public final class SettingsActivity extends Activity implements UrlDialog.IUrlDialogListener {

    public void finishWithUrl(String url) {
        final Bundle input = new Bundle();
        input.putString("URL", url);

        final Intent resultIntent = new Intent();
        resultIntent.putExtras(input);

        setResult(Activity.RESULT_OK, resultIntent);
        // setResult comes before finish so the result is in place when the activity closes.
        finish();
    }

    @Override
    public void onSignIn(UrlDialog dialog, String url) {
        dialog.dismiss();
        finishWithUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_setts);

        final SettingsFragment fragment = new SettingsFragment();
        final Bundle args = getIntent().getExtras();
        if (args != null) {
            // Extras are null when the launcher added none. In that case the fragment gets no
            // arguments.
            fragment.setArguments(args);
        }

        getFragmentManager().beginTransaction().replace(R.id.content_api, fragment).commit();
    }

    /**
     * Save new API url.
     */
    @Override
    public void onUrlChanged(String newUrl) {
        AppSettings.setDbUrl(newUrl);
    }
}
