/*
 * Static helpers for the sign-in flow. signIn builds a RequestParams for a basic-auth request to
 * the target, queues it with RequestManager and returns the id it assigns. checkNetwork reports
 * connectivity as an error text, with null meaning the network is up. crossfadeViews swaps which
 * of two views is shown, with a short fade. The methods share no state, but each reads resources
 * through App.instance, so that must be set before any of them is called.
 */
package pl.renrarex.procesy5;

import android.view.View;

import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.RequestParams;

public final class LoginHelper
{
    /**
     * Perform login request using user:password on target
     *
     * @return request id
     */
    public static int signIn(final String target, final String user, final String password, final boolean ignoreSsl, final RequestManager.StateListener<HttpRequest.ResponseHandler> listener) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        final RequestParams<HttpRequest.ResponseHandler> params = new RequestParams();
        params.taskName = App.instance.getString(R.string.title_request_signin);
        params.action = HttpRequest.basicAuth(user, password);
        // The same target string serves as both the request group and the URL.
        params.group = target;
        params.url = target;
        // ignoreSsl selects sslPolicy 1, otherwise 0.
        params.sslPolicy = (ignoreSsl) ? 1 : 0;
        params.stateListener = listener;
        // The listener gets the request's state changes, and the returned id identifies the queued
        // request.
        final int reqId = RequestManager.enqueueParams(params);
        return reqId;
    }


    /**
     * Check network availability
     *
     * @return error string or null ( if everything is ok )
     */
    static String checkNetwork() {
        String result;
        try {
            //test if we have network
            if (!HttpRequest.isNetworkAvailable(App.instance)) {
                result = App.instance.getString(R.string.net_no_network_error);
            } else {
                result = null;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            result = e.getMessage();
        }
        return result;
    }


    public static void crossfadeViews(final boolean fadeIn, final View outView, final View inView) {
        int shortAnimTime = App.instance.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // With fadeIn true, outView is hidden and inView fades from alpha 0 to 1. With false, the
        // roles swap: outView fades in and inView is hidden.
        outView.setVisibility(fadeIn ? View.GONE : View.VISIBLE);
        if (!fadeIn) {
            outView.setAlpha(0);
            outView.animate().setDuration(shortAnimTime).alpha(1);
        }

        inView.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
        if (fadeIn) {
            inView.setAlpha(0);
            inView.animate().setDuration(shortAnimTime).alpha(1);
        }
    }
}
