/*
 * Callback for integer progress values, forwarded by HttpTask.onProgress.
 */
package pl.renrarex.procesy5.net;

public interface ProgressListener {
	void onProgress(int progress);
}
