/*
 * Mutable argument holder for RequestManager.enqueueParams, which passes each field to
 * enqueueRequest unchanged; retryDelay 0 posts no delayed cancel.
 */
package pl.renrarex.procesy5.net;

public final class RequestParams<T extends HttpRequest.ResponseHandler> {

	public String action;
	public String group;
	public String postBody;
	public String url;
	public T handler;
	public boolean cacheable = true;
	public String taskName;
	public String subtitle;
	public int retryDelay = 0;
	public int sslPolicy;
	public RequestManager.StateListener<T> stateListener;
}
