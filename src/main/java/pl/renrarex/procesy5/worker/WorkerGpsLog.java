/*
 * Sends worker log entries (a work id, a position, a time and a comment) as WFS transactions to
 * the "worker_gps_log" layer. configure must run first to set the worker id and pick the four log
 * columns. enqueueLog stamps each entry with the current time, asks the activity for a location,
 * and keeps the entry in pendingLogs until a location arrives. Entries are then sent in the order
 * they were queued. sendLogDirect sends a single entry right away through its own listener.
 */
package pl.renrarex.procesy5.worker;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.LocationTracker;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.location.LocationFormatter;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.RequestParams;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.ui.DateTimes;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.TransactionResponseParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;
import pl.renrarex.procesy5.wfs.WfsXml;

public final class WorkerGpsLog {
	/**
	 * These static settings are shared by every instance. Until configure sets a worker id and
	 * columns, enqueueLog ignores calls.
	 */
	public static String serverUrl = "";
	public static String workerId = "";
	public static Column[] columns;
	public static int requestTimeout = 5000;
	public static int retryDelay = 300;
	/**
	 * Keyed by increasing request ids, and SparseArray keeps keys sorted, so index 0 is always the
	 * oldest entry still waiting.
	 */
	private final SparseArray<PendingLog> pendingLogs = new SparseArray<>();
	private final MainActivity activity;
	/**
	 * Ids handed out start at 101, because the counter is incremented before use.
	 */
	private int requestCounter = 100;
	private static final RequestManager.StateListener<TransactionResponseParser> errorListener = new RequestManager.StateListener<TransactionResponseParser>() {
		@Override
		public final void onStateChanged(final int state, final int oldState, final RequestManager.Request<TransactionResponseParser> request) {
			// The toast is shown only when the request fails (state 5), not on every state change.
			if (state == 5) {
				Dialogs.showToast(App.instance, App.instance.getString(R.string.error_sending_work_log) + ": " + request.message);
			}
		}
	};

	/**
	 * stores the settings and picks the log columns
	 */
	public static void configure(@NonNull final String serverUrl, @NonNull final String workerId, @Nullable final Column[] columns) {
		WorkerGpsLog.serverUrl = serverUrl;
		WorkerGpsLog.workerId = workerId;
		// The slot order matches the value order used for transactions: work id, position, time,
		// comment. A label not found leaves its slot null.
		final Column[] fields = new Column[4];
		int idx = Column.indexOfLabel("WORK_DECLARE_TYPE", columns);
		if (idx >= 0) {
			fields[0] = columns[idx];
		}
		idx = Column.indexOfLabel("the_geom", columns);
		if (idx >= 0) {
			fields[1] = columns[idx];
		}
		idx = Column.indexOfLabel("DATE_OF_LOG", columns);
		if (idx >= 0) {
			fields[2] = columns[idx];
		}
		idx = Column.indexOfLabel("WORK_DECLARE_INFO", columns);
		if (idx >= 0) {
			fields[3] = columns[idx];
		}
		WorkerGpsLog.columns = fields;
	}

	/**
	 * Asynchronous request to save log
	 * @param server   transaction server
	 * @param workId   id work
	 * @param position location
	 * @param dateTime timestamp
	 */
	private static void sendLog(@NonNull final ServerSettings server, @NonNull final String workId, @NonNull final String position, @NonNull final String dateTime, final String comment, boolean cacheResponse) {
		final String url = WfsUrlBuilder.wfsBaseUrl(server.host);
		// The worker id and columns come from the static settings, not from the server argument.
		// If no XML is built, nothing is queued.
		final String xml = WfsXml.buildTransaction(workerId, "worker_gps_log", columns,
				new String[]{workId, position, dateTime, comment});
		if (!TextUtils.isEmpty(xml)) {
			final RequestParams<TransactionResponseParser> params = new RequestParams<>();
			params.taskName = App.instance.getString(R.string.title_request_log);
			params.action = server.authHeader;
			params.group = server.host;
			params.url = url;
			params.sslPolicy = server.sslMode;
			params.handler = new TransactionResponseParser();
			params.postBody = xml;
			params.cacheable = cacheResponse;
			// A cached request gets a retry delay of 0; any other request gets requestTimeout as
			// its delay.
			params.retryDelay = cacheResponse ? 0 : requestTimeout;
			params.stateListener = errorListener;
			RequestManager.enqueueParams(params);
		}
	}

	/**
	 * async sending of a log entry
	 * @return true if the request was started
	 */
	public static boolean sendLogDirect(final String server, final String authHeader, final int sslMode,
										final String workerId, final Column[] columns, final String position,
										final String dateTime, final String comment,
										@NonNull final HttpTask.TaskListener listener) {
		boolean sent = false;
		if (!TextUtils.isEmpty(server)) {
			final String url = WfsUrlBuilder.wfsBaseUrl(server);
			final String xml = WfsXml.buildTransaction(workerId, "worker_gps_log",
					columns, new String[]{null, position, dateTime, comment});
			if (!TextUtils.isEmpty(xml)) {
				RequestManager.startTask(authHeader, url, sslMode, new TransactionResponseParser(), xml, listener);
				sent = true;
			}
		}
		return sent;
	}

	public WorkerGpsLog(@NonNull final MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Queues a log entry; entries are sent in order once their location is known.
	 */
	public final void enqueueLog(@NonNull final ServerSettings server, @NonNull final String workId, @Nullable final String comment, boolean cacheResponse) {
		// Without a worker id or columns no transaction can be built, so the entry is dropped
		// before any location is requested.
		if (TextUtils.isEmpty(workerId) || columns == null) return;
		final int id = ++this.requestCounter;
		final PendingLog log = new PendingLog(server, workId, DateTimes.now(), comment, cacheResponse);
		final LocationTracker.LocationListener listener = new LocationTracker.LocationListener() {
			@Override
			public final void onLocationFound(@NonNull final Location location) {
				// A null formatted position is sent as an empty string.
				final String position = LocationFormatter.format(location);
				final String str = position == null ? "" : position;
				// The entry may already be gone, in which case the callback does nothing.
				final int idx = pendingLogs.indexOfKey(id);
				if (idx >= 0) {
					final PendingLog pending = pendingLogs.valueAt(idx);
					// Only the oldest entry may be sent at once. After sending it, later entries
					// that already hold a location are sent too, stopping at the first one still
					// waiting, which keeps the queue order.
					if (idx == 0) {
						pendingLogs.removeAt(0);
						sendLog(pending.server, pending.workId, str, pending.timestamp, pending.comment, pending.cacheResponse);
						if (pendingLogs.size() > 0) {
							while (pendingLogs.size() > 0) {
								final PendingLog log = pendingLogs.valueAt(0);
								if (log == null || log.location == null) break;
								pendingLogs.removeAt(0);
								sendLog(log.server, log.workId, log.location, log.timestamp, log.comment, log.cacheResponse);
							}
						}
					} else {
						// A newer entry only records its location and is sent when the entries
						// before it have been handled.
						pending.location = str;
					}
				}
			}

			@Override
			public final void onLocationResolved() {
				final int idx = pendingLogs.indexOfKey(id);
				if (idx >= 0) {
					final PendingLog pending = pendingLogs.valueAt(idx);
					if (idx == 0) {
						pendingLogs.removeAt(0);
						// This callback sends the entry with an empty position, following the same
						// order rules as onLocationFound.
						sendLog(pending.server, pending.workId, "", pending.timestamp, pending.comment, pending.cacheResponse);
						if (pendingLogs.size() > 0) {
							while (pendingLogs.size() > 0) {
								final PendingLog log = pendingLogs.valueAt(0);
								if (log == null || log.location == null) break;
								pendingLogs.removeAt(0);
								sendLog(log.server, log.workId, log.location, log.timestamp, log.comment, log.cacheResponse);
							}
						}
					} else {
						pending.location = "";
					}
				}
			}
		};
		// The entry is stored before the location is requested, so a listener called back at once
		// can still find it.
		this.pendingLogs.put(id, log);
		activity.requestLocation(listener);
	}

	/** wrapper for request parameters */
	private final class PendingLog {
		final ServerSettings server;
		final String workId;
		final String timestamp;
		final String comment;
		final boolean cacheResponse;
		String location;

		PendingLog(@NonNull final ServerSettings server, @NonNull final String workId, @NonNull final String timestamp, final String comment, boolean cacheResponse) {
			this.server = server;
			this.workId = workId;
			this.comment = comment;
			this.location = null;
			this.timestamp = timestamp;
			this.cacheResponse = cacheResponse;
		}
	}
}
