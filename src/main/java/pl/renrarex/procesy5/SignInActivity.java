/*
 * Sign-in screen. It validates the user name and password, then starts a login request against
 * WfsUrlBuilder.dbUrl through LoginHelper. activeRequestId tracks that request so only one runs at
 * a time. LoginRequestListener and CancelLoginListener share the form views and the request ID,
 * and onStop cancels a request that is still running. On API 23 and above, saved credentials fill
 * a user name drop-down and can fill in the password. On first start a background task loads the
 * layer list from a pipe-separated file and picks the service URL, with the sign-in button
 * disabled until it finishes.
 */
package pl.renrarex.procesy5;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import pl.renrarex.procesy5.cache.LayerStore;
import pl.renrarex.procesy5.dialog.WorkerDialog;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;
import pl.renrarex.procesy5.ui.CredentialStore;
import pl.renrarex.procesy5.ui.DateTimes;
import pl.renrarex.procesy5.ui.KeyStoreCipher;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

/**
 * Sign in activity.
 */
public final class SignInActivity extends BaseActivity implements WorkerDialog.WorkerDialogListener {

    /**
     * Ongoing request ID.
     */
    int activeRequestId = -1;

    /**
     * Login form.
     */
    EditText passwordField;
    /**
     * Shared with LoginRequestListener and CancelLoginListener, which crossfade it against the
     * progress view.
     */
    View loginForm;
    /**
     * Hidden below API 23. The listeners check its visibility to decide whether credentials may be
     * saved.
     */
    CheckBox savePasswordBox;

    /**
     * Username field.
     */
    private AutoCompleteTextView usernameField;

    /**
     * Setup drop down with saved username and password.
     */
    public static void setupSavedLogins(final Context ctx, final AutoCompleteTextView usernameField, final EditText passwordField, final CheckBox savePasswordBox) {
        // Saved logins need API 23 or newer; on older versions no drop-down is set up. If
        // CredentialStore.load returns null, the field stays a plain text box.
        if (Build.VERSION.SDK_INT >= 23) {
            final HashMap<String, String> creds = CredentialStore.load();
            if (creds != null) {
                // A threshold of 1 shows suggestions after the first typed character.
                usernameField.setThreshold(1);

                final Set<String> set = creds.keySet();
                final ArrayAdapter<String> usernamesAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1) {

                    // Scratch list reused on each filtering pass. A copy goes into the results, so
                    // a later clear does not change published values.
                    private final ArrayList<String> filteredItems = new ArrayList<>(set.size());
                    final Filter filter = new Filter() {
                        @Override
                        protected FilterResults performFiltering(final CharSequence constraint) {
                            final FilterResults results;
                            if (constraint != null) {
                                filteredItems.clear();

                                // Matching is a case-insensitive prefix test. For example, "adm"
                                // matches "admin" and "ADMIN2" but not "sysadmin".
                                final String filterString = constraint.toString().toLowerCase();
                                String item;
                                for (final Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
                                    item = iterator.next();
                                    if (item.toLowerCase().startsWith(filterString)) {
                                        filteredItems.add(item);
                                    }

                                }
                                results = new FilterResults();
                                results.values = new ArrayList<>(filteredItems);
                                results.count = filteredItems.size();
                            } else {
                                // A null constraint gives empty results with count 0, so
                                // publishResults leaves the list empty.
                                results = new FilterResults();
                            }
                            return results;
                        }

                        @Override
                        protected void publishResults(final CharSequence constraint, final FilterResults results) {
                            // The adapter is cleared and refilled from the results, then
                            // notifyDataSetChanged refreshes the drop-down.
                            clear();
                            if (results.count > 0) {
                                for (final String item : (ArrayList<String>) results.values) {
                                    add(item);
                                }
                            }
                            notifyDataSetChanged();
                        }
                    };

                    @Override
                    public Filter getFilter() {
                        return filter;
                    }
                };
                usernameField.setAdapter(usernamesAdapter);
                usernameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // After the click the field holds the chosen suggestion. That name is the
                        // key into the loaded credentials.
                        final String username = usernameField.getText().toString();

                        // Decrypts under the "CREDS" alias. A null result leaves the password
                        // field and checkbox unchanged.
                        final String password = KeyStoreCipher.decrypt("CREDS", creds.get(username));
                        if (password != null) {
                            passwordField.setText(password);
                            // A checked box means a later completed sign-in saves the credentials
                            // with the flag true.
                            savePasswordBox.setChecked(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts MainActivity only when the dialog returned a non-empty message that differs from the
     * error and also supplied params. The message is added as "wrk_status" and a non-empty
     * detailed message as "wrk_desc", next to the params' own entries. In any other case nothing
     * happens.
     */
    @Override
    public void onWorkerDialogResult(final int requestCode, final String error, final String message, final String detailedMessage, final Bundle params) {
        if (!TextUtils.isEmpty(message) && !StringUtils.equals(error, message)) {
            if (params != null) {
                final Intent mainIntent = new Intent(this, MainActivity.class);
                params.putString("wrk_status", message);

                if (!TextUtils.isEmpty(detailedMessage)) {
                    params.putString("wrk_desc", detailedMessage);
                }
                mainIntent.putExtras(params);
                startActivity(mainIntent);
            }

        }
    }

    /**
     * Called on activity created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LogActivity.launched) {
            LogActivity.launched = false;
        }

        setContentView(R.layout.activity_sign_in);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Using the toolbar as the action bar is what makes BaseActivity's settings item appear in
        // it.
        setActionBar(toolbar);

        loginForm = findViewById(R.id.login_form);

        // Set up the login form
        usernameField = (AutoCompleteTextView) loginForm.findViewById(R.id.username);

        passwordField = (EditText) loginForm.findViewById(R.id.password);
        // The keyboard action on the password field runs the same network check, validation and
        // sign-in as the button below.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                // Reacts to the action ID R.id.username or to IME_NULL, which the platform sends
                // for the Enter key. Other actions return false so the default handling applies.
                if (id == R.id.username || id == EditorInfo.IME_NULL) {
                    final String networkError = LoginHelper.checkNetwork();
                    if (networkError != null) {
                        Dialogs.showSnackbar(loginForm, networkError);

                    } else if (activeRequestId < 0) {
                        // clear errors and reset the form fields
                        usernameField.setError(null);
                        passwordField.setError(null);

                        // Both inputs are trimmed, so a password made only of spaces counts as
                        // empty.
                        final String username = usernameField.getText().toString().trim();
                        final String password = passwordField.getText().toString().trim();

                        boolean cancel = false;
                        View focusView = null;

                        // Only the first missing field is flagged. With both empty, only the user
                        // name gets the error and the focus.
                        if (TextUtils.isEmpty(username)) {
                            cancel = true;
                            usernameField.setError(getString(R.string.error_username_required));
                            focusView = usernameField;

                        } else if (TextUtils.isEmpty(password)) {
                            cancel = true;
                            passwordField.setError(getString(R.string.error_pass_required));
                            focusView = passwordField;
                        }

                        if (cancel) {
                            // There was an error; don't attempt login and focus the first form field.
                            focusView.requestFocus();

                        } else {
                            // Sign in and display progress
                            final View progressView = findViewById(R.id.progress_layout);
                            final boolean ignoreSsl = ((CheckBox) loginForm.findViewById(R.id.chk_ignore_ssl)).isChecked();
                            final String serviceUrl = WfsUrlBuilder.dbUrl;
                            // The request ID returned here is stored in activeRequestId. Further
                            // presses are then ignored until LoginRequestListener resets it to -1
                            // on completion, cancellation or failure.
                            final int requestId = LoginHelper.signIn(
                                    serviceUrl,
                                    username,
                                    password,
                                    ignoreSsl,
                                    new LoginRequestListener(SignInActivity.this, progressView, username, password, serviceUrl));

                            final Button cancelBtn = (Button) progressView.findViewById(R.id.btn_cancel);
                            // The cancel button is bound to this request's ID on every sign-in,
                            // replacing any earlier listener.
                            cancelBtn.setOnClickListener(new CancelLoginListener(SignInActivity.this, requestId, progressView));

                            activeRequestId = requestId;
                        }
                    }

                    // Returns true, marking the action as handled, even when the network check or
                    // validation stopped the sign-in.
                    return true;
                }
                return false;
            }
        });

        final Button signInButton = (Button) loginForm.findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A non-null string from checkNetwork is an error text. It is shown instead of
                // attempting the request.
                final String networkError = LoginHelper.checkNetwork();
                if (networkError != null) {
                    Dialogs.showSnackbar(loginForm, networkError);

                } else if (activeRequestId < 0) {
                    // clear errors
                    usernameField.setError(null);
                    passwordField.setError(null);

                    final String username = usernameField.getText().toString().trim();
                    final String password = passwordField.getText().toString().trim();

                    boolean cancel = false;
                    View focusView = null;

                    final String errorMessage;
                    if (TextUtils.isEmpty(username)) {
                        cancel = true;
                        errorMessage = getString(R.string.error_username_required);
                        usernameField.setError(errorMessage);
                        focusView = usernameField;

                    } else if (TextUtils.isEmpty(password)) {
                        cancel = true;
                        errorMessage = getString(R.string.error_pass_required);
                        passwordField.setError(errorMessage);
                        focusView = passwordField;
                    }

                    if (cancel) {
                        // There was an error; don't attempt login and focus the first form field.
                        focusView.requestFocus();

                    } else {
                        // Sign in and display progress
                        final View progressView = findViewById(R.id.progress_layout);
                        final boolean ignoreSsl = ((CheckBox) loginForm.findViewById(R.id.chk_ignore_ssl)).isChecked();
                        final String serviceUrl = WfsUrlBuilder.dbUrl;
                        final int requestId = LoginHelper.signIn(
                                serviceUrl,
                                username,
                                password,
                                ignoreSsl,
                                new LoginRequestListener(SignInActivity.this, progressView, username, password, serviceUrl));

                        final Button cancelBtn = (Button) progressView.findViewById(R.id.btn_cancel);
                        cancelBtn.setOnClickListener(new CancelLoginListener(SignInActivity.this, requestId, progressView));

                        activeRequestId = requestId;
                    }
                }
            }
        });

        savePasswordBox = (CheckBox) loginForm.findViewById(R.id.chk_save_pass);
        // Hiding the checkbox below API 23 also stops LoginRequestListener from saving
        // credentials.
        if (Build.VERSION.SDK_INT < 23) {
            savePasswordBox.setVisibility(View.GONE);
        }

        // Must run after savePasswordBox is assigned, because the drop-down's click handler sets
        // it.
        setupSavedLogins(this, usernameField, passwordField, savePasswordBox);

        final TextView versionView = (TextView) findViewById(R.id.ver);

        String versionString = getString(R.string.version);
        // build time
        final Calendar buildTime = Calendar.getInstance();
        // The build time is a fixed millisecond timestamp. It is broken into fields in the
        // device's calendar and placed into the version string. Calendar months start at 0, hence
        // the + 1.
        buildTime.setTime(new Date(1517150363196L));
        versionString = String.format(versionString, DateTimes.formatDateTime(
                buildTime.get(Calendar.YEAR),
                buildTime.get(Calendar.MONTH) + 1,
                buildTime.get(Calendar.DAY_OF_MONTH),
                buildTime.get(Calendar.HOUR_OF_DAY),
                buildTime.get(Calendar.MINUTE),
                buildTime.get(Calendar.SECOND)));
        versionView.setText(versionString + ", OL4.5.0");

        // Layers load only while LayerStore.layers is still null. The sign-in button stays
        // disabled until onPostExecute runs.
        if (LayerStore.layers == null) {
            new AsyncTask<Void, Void, Object>() {
                @Override
                protected void onPreExecute() {
                    findViewById(R.id.btn_sign_in).setEnabled(false);
                }

                @Override
                protected Object doInBackground(Void... params) {
                    LayerStore.Layer[] layers = null;

                    String apiFileName = AppSettings.apiFileName();

                    File layersFile = App.instance.getFileStreamPath(apiFileName);
                    // Without the file, layers stays null and the selected URL stays empty.
                    if (layersFile.exists()) {

                        final String[] lines = FileStorage.readLines(apiFileName);

                        int linesCount = lines != null ? lines.length : 0;
                        ArrayList<LayerStore.Layer> result = new ArrayList<>(linesCount);
                        for (int i = 0; i < linesCount; i++) {
                            String line = lines[i];
                            if (!TextUtils.isEmpty(line)) {
                                // Splits on a literal "|", since the format yields the regex "\|".
                                // A line such as "name | url | 1" gives three trimmed parts and
                                // the flag true, because only exactly "1" gives true. Blank lines
                                // and lines with another number of parts are skipped.
                                String[] split = line.split(String.format("\\%s", "|"));
                                if (split.length == 3) {
                                    LayerStore.Layer layer = new LayerStore.Layer(
                                            split[0].trim(),
                                            split[1].trim(),
                                            split[2].trim().equals("1"));

                                    result.add(layer);
                                }
                            }
                        }

                        // Stored even when no line parsed. The result is an empty array, which
                        // leaves the selected URL below empty.
                        layers = result.toArray(new LayerStore.Layer[result.size()]);
                        LayerStore.layers = layers;
                    }

                    String selectedUrl = "";
                    if (layers != null && layers.length > 0) {
                        // Prefers the selected layer's URL. With no layer selected, the first
                        // layer is taken, applied as the filter and saved.
                        LayerStore.Layer selectedLayer = LayerStore.getSelectedLayer();
                        if (selectedLayer != null) {
                            selectedUrl = selectedLayer.url;
                        } else {
                            selectedUrl = layers[0].url;

                            LayerStore.applyFilter(selectedUrl);
                            LayerStore.saveLayers();
                        }
                    }

                    return selectedUrl;
                }

                @Override
                protected void onPostExecute(Object o) {
                    String url = (String) o;
                    // The URL is empty when the file is missing, no line parsed, or the chosen
                    // layer's URL is empty. Then the saved database URL is used and wrapped as a
                    // single layer named "default".
                    if (TextUtils.isEmpty(url)) {
                        url = AppSettings.getDbUrl();

                        LayerStore.setLayers(new LayerStore.Layer[]{
                                new LayerStore.Layer("default", url, true)
                        });
                    }
                    // Whichever URL was chosen is saved through AppSettings.setDbUrl before the
                    // button is enabled again.
                    AppSettings.setDbUrl(url);

                    findViewById(R.id.btn_sign_in).setEnabled(true);
                }
            }.execute((Void) null);
        }
    }

    @Override
    public void onStop() {
        // A request still running when the activity stops is cancelled; -1 means there is none.
        if (activeRequestId >= 0) {
            RequestManager.cancel(activeRequestId);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Hides the keyboard for the focused view before pausing. HIDE_IMPLICIT_ONLY
                // leaves it open if the user opened it explicitly.
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
        super.onPause();
    }

}
