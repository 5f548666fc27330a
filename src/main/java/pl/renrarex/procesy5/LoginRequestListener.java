/*
 * Follows the state changes of one sign-in request and updates SignInActivity to match. Pending
 * swaps the login form for the progress view. Completion, cancellation and failure swap it back
 * and reset activeRequestId to -1, so a new sign-in can start. On completion the password field is
 * cleared, credentials may be saved, and a WorkerDialog opens with the service URL, user name,
 * derived key and password. On failure the request message appears in a snackbar.
 */
package pl.renrarex.procesy5;

import android.view.View;

import pl.renrarex.procesy5.dialog.WorkerDialog;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.ui.CredentialStore;
import pl.renrarex.procesy5.view.Dialogs;

/**
 * Login request listener.
 */
final class LoginRequestListener implements RequestManager.StateListener<HttpRequest.ResponseHandler> {

    final SignInActivity activity;
    final View progressView;
    /**
     * Captured when sign-in starts, so the completion handler uses the values that were sent, not
     * whatever the form holds now.
     */
    final String username;
    final String password;
    final String serviceUrl;

    LoginRequestListener(final SignInActivity activity, final View progressView, final String username, final String password, final String serviceUrl) {
        this.activity = activity;
        this.progressView = progressView;
        this.username = username;
        this.password = password;
        this.serviceUrl = serviceUrl;
    }

    @Override
    public void onStateChanged(final int state, final int oldState, final RequestManager.Request<HttpRequest.ResponseHandler> request) {
        switch (state) {
            // pending
            case 2:
                LoginHelper.crossfadeViews(true, activity.loginForm, progressView);
                break;

            // complete
            case 3:
                activity.activeRequestId = -1;
                LoginHelper.crossfadeViews(false, activity.loginForm, progressView);

                // clear password
                activity.passwordField.setText("");

                // The checkbox is hidden below API 23, so credentials are saved only where saving
                // is offered. The checkbox state is passed as the save flag.
                if (activity.savePasswordBox.getVisibility() == View.VISIBLE) {
                    CredentialStore.save(username, password, activity.savePasswordBox.isChecked());
                }

                // A request whose client used no SSL fallback counts as success and passes 2 as
                // the dialog's last argument; otherwise it passes 0.
                final boolean success = request.task.client.sslFallback == 0;
                final WorkerDialog workerDialog = WorkerDialog.newInstance(
                        2,
                        "",
                        "",
                        serviceUrl,
                        username,
                        ServerSettings.computeKey(serviceUrl, username),
                        password,
                        success ? 2 : 0);

                workerDialog.show(activity.getFragmentManager(), null);
                break;

            // cancelled or failed
            case 4:
            case 5:
                // Both cancelled and failed requests free the request slot and restore the form.
                // Only a failure goes on to the credential and snackbar handling.
                activity.activeRequestId = -1;
                LoginHelper.crossfadeViews(false, activity.loginForm, progressView);

                if (state == 5) {
                    // On failure, when saving is offered but unchecked, credentials are stored
                    // with the flag false. A checked box leads to no save call.
                    if (activity.savePasswordBox.getVisibility() == View.VISIBLE && !activity.savePasswordBox.isChecked()) {
                        CredentialStore.save(username, password, false);
                    }
                    Dialogs.showSnackbar(activity.loginForm, request.message);
                }
                break;
        }
    }
}
