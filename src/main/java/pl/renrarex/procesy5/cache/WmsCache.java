/*
 * Runs at most one WMS GetCapabilities request per server key at a time and delivers the parsed
 * layers to every waiting callback. Results are not cached: the PendingWms entry is removed when
 * the request ends, so the next call starts a new request. The server key also serves as the base
 * URL and the display text.
 */
package pl.renrarex.procesy5.cache;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.wms.LayerData;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;
import pl.renrarex.procesy5.wfs.WmsParser;

public final class WmsCache
{
	public static abstract interface WmsCallback
	{
		/**
		 * Argument result jest równy null jeśli wystąpi błąd
		 */
		void onResult(String serverKey, ArrayList<LayerData> result, int requestCode);
	}

	/**
	 * Server key mapped to the in-flight request and its callbacks; an entry exists only while the
	 * request is running.
	 */
	private static final HashMap<String, PendingWms> requests;

	static {
		requests = new HashMap<>();
	}

	public static int requestWms(final String serverKey, final WmsCallback callback) {
		// sprawdź czy istnieje już takie zapytanie
		PendingWms p = requests.get(serverKey);
		// A request for this key is already running, so the caller joins it and gets its task id.
		if (p != null) {
			p.addCallback(callback);
			return p.task.taskId;
		}
		p = new PendingWms();
		// Registered before enqueueing so that later calls for the same key join this request.
		requests.put(serverKey, p);
		p.addCallback(callback);
		return RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_wms_capab), serverKey, "", serverKey, WfsUrlBuilder.getCapabilitiesUrl(serverKey, "WMS"), 0, new WmsParser(serverKey), null, true, 0, new RequestManager.StateListener<WmsParser>() {

			@Override
			public void onStateChanged(final int newState, final int oldState, final RequestManager.Request<WmsParser> request) {
				final HttpTask<WmsParser> http = request.task;
				PendingWms r;
				switch (newState) {
				case 2:
					r = requests.get(serverKey);
					if (r != null) {
						// State 2 stores the HttpTask so that callers joining later can return its
						// id.
						r.task = http;
					}
					break;
					
				case 3:
					// Removed before the callbacks run, so a callback that calls requestWms starts
					// a fresh request.
					if ((r = requests.remove(serverKey)) != null) {
						final int taskId = r.task.taskId;
						for (final WmsCallback waiting : r.callbacks) {
							if (waiting != null) {
								// Every callback receives the same layers list object.
								waiting.onResult(serverKey, http.handler.layers, taskId);
							}
						}
					}
					break;
					
				// States 4 and 5 both deliver null to every callback.
				case 5:
				case 4:
					if ((r = requests.remove(serverKey)) != null) {
						final int taskId = r.task.taskId;
						for (final WmsCallback waiting : r.callbacks) {
							if (waiting != null) {
								waiting.onResult(serverKey, null, taskId);
							}
						}
					}
					break;
					
				default:
					break;
				}
			}
		});
	}

	private final static class PendingWms
	{
		final ArrayList<WmsCallback> callbacks = new ArrayList<>(4);
		HttpTask task;

		final void addCallback(final WmsCallback callback) {
			// Null callbacks are accepted here and skipped when results are delivered.
			callbacks.add(callback);
		}
	}
}
