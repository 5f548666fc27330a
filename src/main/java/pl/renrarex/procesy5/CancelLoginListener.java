/*
 * Handles the cancel button for a sign-in that is still running. It cancels the request by the ID
 * captured when the request started and fades the login form back in over the progress view.
 */
package pl.renrarex.procesy5;

import android.view.View;

import pl.renrarex.procesy5.net.RequestManager;

/**
 * Cancel login listener.
 */
final class CancelLoginListener implements View.OnClickListener {
    final SignInActivity activity;
    final int requestId;
    final View progressView;

    CancelLoginListener(final SignInActivity activity, final int requestId, final View progressView) {
        this.activity = activity;
        this.requestId = requestId;
        this.progressView = progressView;
    }

    @Override
    public void onClick(final View view) {
        RequestManager.cancel(requestId);
        // Passing false shows the form again, which reverses the pending state set by
        // LoginRequestListener.
        LoginHelper.crossfadeViews(false, activity.loginForm, progressView);
    }
}
