/*
 * Runs one HttpRequest on an AsyncTask background thread and reports its lifecycle to a
 * TaskListener on the main thread. start passes the url, plus the body if one was set, as task
 * parameters. doInBackground builds a fresh HttpRequest each run, and onPostExecute maps its 0
 * result to onDone and anything else to onError. The task also serves as the handler's
 * ProgressListener, relaying background progress through publishProgress to progressListener. The
 * fields listener and body must be set before start.
 */
package pl.renrarex.procesy5.net;

import android.os.AsyncTask;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.view.Dialogs;

public final class HttpTask<T extends HttpRequest.ResponseHandler> extends AsyncTask implements ProgressListener {

	public interface TaskListener {
		void onDone();
		void onError(String errorMessage);
		void onStart(HttpTask task);
		void onCancelled(int reason);
	}

	private final String action;
	public final String url;
	public final int taskId;

	public HttpRequest client;
	public T handler;
	public ProgressListener progressListener;
	TaskListener listener;
	/**
	 * Set by RequestManager.Request.cancel: 0 means queued requests of the group should start
	 * afterwards, 1 means they should not.
	 */
	int cancelReason = 0;
	/**
	 * Set once the task has ended either way; the delayed cancel posted in Request.onStart checks
	 * it.
	 */
	boolean cancelled = false;
	String body;
    private int sslPolicy;

    @Override
	public void onProgress(int progress) {
		publishProgress(new Integer[] { progress });
	}

	public HttpTask(int taskId, String action, String url, int sslPolicy) {
		this.taskId = taskId;
		this.action = action;
        this.sslPolicy = sslPolicy;
		this.url = url;
	}

	public final void attachHandler(T handler) {
		this.handler = handler;
		handler.onProgress(this);
	}

	public final boolean start() {
		boolean result = true;
		try {
			if (body == null)
				execute(new String[] { url });
			else
				execute(new String[] { url, body });

		} catch (Exception e) {
			e.printStackTrace();
			Dialogs.showToast(App.instance, e.getMessage());
			result = false;
		}
		return result;
	}

    @Override
	protected final Object doInBackground(Object[] args) {
		String[] params = (String[]) args;
		client = new HttpRequest(params[0], sslPolicy);
		// The action string is passed as the Authorization header value.
		return client.execute(action, handler, params.length > 1 ? params[1] : null);
	}

	@Override
	protected final void onPreExecute() {
		if (listener != null)
			listener.onStart(this);
	}

	@Override
	protected final void onCancelled() {
		cancelled = true;
		if (listener != null)
			listener.onCancelled(cancelReason);
	}

	@Override
	protected final void onProgressUpdate(Object[] values) {
		Integer[] progress = (Integer[]) values;
		if (progressListener != null)
			progressListener.onProgress(progress[0]);
	}

    @Override
	protected final void onPostExecute(Object result) {
		Integer code = (Integer) result;

		cancelled = true;
		if (listener != null) {
			if (code == 0)
				listener.onDone();
			else
				listener.onError(client == null ? null : client.errorMessage);
		}
	}
}
