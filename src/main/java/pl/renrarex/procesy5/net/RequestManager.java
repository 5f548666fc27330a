/*
 * Static registry that starts HttpTasks and caps how many run at once in each group. startTask
 * fires a task untracked. enqueueRequest wraps a task in a Request, registers it by id, and either
 * starts it or queues it in its group when the group already holds AppSettings.connMax active
 * requests. A limit of 0 means no limit. Each Request is its task's TaskListener. onStart adds it
 * to activeByGroup and raises activeCount; onDone, onError and cancellation remove it and start
 * queued requests of the same group until the limit is reached again. State changes go to the
 * per-request StateListener and to the global RequestListener. These static maps are
 * unsynchronized and are read and changed from the task callbacks and the caller's thread.
 */
package pl.renrarex.procesy5.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.settings.AppSettings;

public final class RequestManager {

	private static CountListener countListener;
	private static RequestListener taskListener;
	/**
	 * Both start methods draw from this counter, so the first id is 0 and every id also becomes
	 * the task's taskId.
	 */
	private static int lastId = -1;
	private static int activeCount = 0;
	private static final SparseArray<Request<?>> requests = new SparseArray<>(64);
	private static final HashMap<String,ArrayDeque<Request<?>>> requestsByGroup = new HashMap<>(2);
	private static final HashMap<String,ArrayList<Request<?>>> activeByGroup = new HashMap<>(2);

	public static int getActiveCount() { return activeCount; }

	public interface CountListener {
		void onCountChanged(int count);
	}

	public interface RequestListener {
		void onRequestAdded(Request<?> event);
		void onRequestRemoved(Request<?> event);
	}

	/**
	 * No tracking, queueing or limit applies here; handler must be non-null because attachHandler
	 * calls it, and the id is returned even if start fails.
	 */
	public static <T extends HttpRequest.ResponseHandler> int startTask(String action, String url, int sslPolicy, T handler, String body, HttpTask.TaskListener listener) {
		final int id = ++lastId;

		HttpTask<T> task = new HttpTask<T>(id, action, url, sslPolicy);
		task.attachHandler(handler);
		if (body != null)
			task.body = body;
		if (listener != null)
			task.listener = listener;

		task.start();

		return id;
	}

	public static <T extends HttpRequest.ResponseHandler> int enqueueRequest(final String title,
			final String subtitle, String action, String group, String url, int sslPolicy, T handler,
			String body, boolean cacheable, int retryDelay, StateListener<T> stateListener) {
		int id = ++lastId;

		HttpTask<T> task = new HttpTask<T>(id, action, url, sslPolicy);
		if (handler != null)
			task.attachHandler(handler);
		if (body != null)
			task.body = body;

		final Request<T> request = new Request<T>(title, subtitle, group, task, stateListener, cacheable, retryDelay);
		requests.put(request.id, request);
		if (taskListener != null)
			taskListener.onRequestAdded(request);

		// For example with connMax 2 and two active requests in the group, the request is queued
		// instead; AsyncTask runs onPreExecute during start, so a started request is already in
		// state 2.
		if (AppSettings.connMax == 0 || countGroup(group) < AppSettings.connMax) {
			if (request.task.start())
				return id;
		}

		// Reached when the limit is full or start failed; a request already past state 0 is not
		// queued.
		if (request.state <= 0) {
			ArrayDeque<Request<?>> queue = requestsByGroup.get(group);
			if (queue == null) {
				queue = new ArrayDeque<Request<?>>(32);
				requestsByGroup.put(group, queue);
			}

			queue.offer(request);
			request.setState(1);
		}

		return id;
	}

	public static <T extends HttpRequest.ResponseHandler> int enqueueParams(RequestParams<T> params) {
		return enqueueRequest(params.taskName, params.subtitle, params.action, params.group,
				params.url, params.sslPolicy, params.handler, params.postBody, params.cacheable,
				params.retryDelay, params.stateListener);
	}

	/**
	 * Unknown or already finished ids are ignored; cancelling here lets queued requests of the
	 * group start.
	 */
	public static void cancel(int id) {
		final Request<?> request = requests.get(id);
		if (request != null)
            request.cancel(true);
	}

	public static SparseArray<Request<?>> getRequests() {
		return requests;
	}

	private static int countGroup(String group) {
		ArrayList<Request<?>> active = activeByGroup.get(group);
		return active == null ? 0 : active.size();
	}

	public static void cancelAll() {
		final SparseArray<Request<?>> requests = RequestManager.requests;
		final int size = requests.size();
		if (size > 0) {
			// Values are copied first because each cancel calls finish, which deletes from
			// requests during the loop.
			final Request[] array = new Request[size];
			for (int i = size - 1; i >= 0; i--)
				array[i] = requests.valueAt(i);

			for (int i = array.length - 1; i >= 0; i--)
				array[i].cancel(false);

			requests.clear();
			requestsByGroup.clear();
			activeByGroup.clear();
		}
	}

	public static void setCountListener(CountListener countListener) {
		RequestManager.countListener = countListener;
		// A newly set listener is told the current count at once, unless it is zero.
		if (countListener != null && activeCount > 0)
			countListener.onCountChanged(activeCount);
	}

	public static void setTaskListener(RequestListener taskListener) {
		RequestManager.taskListener = taskListener;
	}

	public interface StateListener<T extends HttpRequest.ResponseHandler> {
		void onStateChanged(int state, int oldState, final Request<T> request);
	}

	public static final class Request<T extends HttpRequest.ResponseHandler> implements HttpTask.TaskListener {

		// 0 new, 1 queued, 2 running, 3 done, 4 aborted, 5 failed
		public int state = 0;
		final String group;
		private final StateListener<T> stateListener;
		public final int id;
		public final HttpTask<T> task;
		public String title = "";
		public String subtitle = "";
        public final int retryDelay;
		public final boolean cacheable;
		public String message;

		Request(String title, String subtitle, String group, HttpTask<T> task, StateListener<T> stateListener,
				boolean cacheable, int retryDelay) {

			this.id = task.taskId;
			this.title = title == null ? "" : title;
			this.subtitle = subtitle == null ? "" : subtitle;
			this.group = group;
			this.task = task;
			this.stateListener = stateListener;
			this.cacheable = cacheable;
            this.retryDelay = retryDelay;
			// Overwrites any listener set on the task, so this Request receives every callback.
			task.listener = this;
		}

		/**
		 * Drops the request from the active list if it was running, then from the registry, and
		 * marks it aborted unless it already ended; with startQueued it refills the group from its
		 * queue.
		 */
		private void finish(boolean startQueued) {
			if (state == 2) {
				ArrayList<Request<?>> active = activeByGroup.get(group);
				active.remove(this);
				activeCount--;
				if (countListener != null)
					countListener.onCountChanged(activeCount);
			}

			requests.delete(id);
			if (state <= 2)
				setState(4);

			if (!startQueued)
				return;

			final ArrayDeque<Request<?>> queue = requestsByGroup.get(group);
			if (queue != null && queue.size() > 0) {
				int count;
				if (AppSettings.connMax > 0) {
					count = countGroup(group);

					// For example with connMax 3 and one active request, it polls until two
					// startable requests start or the queue empties; polled requests already past
					// state 1 are discarded without counting.
					while (count < AppSettings.connMax) {
						Request request = queue.poll();
						if (request == null)
							break;

						if (request.state <= 1) {
							request.task.start();
							count++;
						}
					}

				} else {
					Request request;
					while ((request = queue.poll()) != null) {
						if (request.state <= 1)
							request.task.start();
					}
				}
			}
		}

		@Override
		public final void onDone() {
			// Only a running request moves to done; the queue is refilled either way.
			if (state == 2) {
				setState(3);
				ArrayList<Request<?>> active = activeByGroup.get(group);
				active.remove(this);
				activeCount--;
				if (countListener != null)
					countListener.onCountChanged(activeCount);
				requests.delete(id);
			}

			final ArrayDeque<Request<?>> queue = requestsByGroup.get(group);
			if (queue != null && queue.size() > 0) {
				int count;
				if (AppSettings.connMax > 0) {
					count = countGroup(group);

					while (count < AppSettings.connMax) {
						Request request = queue.poll();
						if (request == null)
							break;

						if (request.state <= 1) {
							request.task.start();
							count++;
						}
					}

				} else {
					Request request;
					while ((request = queue.poll()) != null) {
						if (request.state <= 1)
							request.task.start();
					}
				}
			}
		}

		@Override
		public final void onError(String text) {
			if (state == 2) {
				// Stored before setState, so state listeners already see the message.
				message = text;
				setState(5);

				ArrayList<Request<?>> active = activeByGroup.get(group);
				active.remove(this);
				activeCount--;

				if (countListener != null)
					countListener.onCountChanged(activeCount);
				requests.delete(id);
			}

			final ArrayDeque<Request<?>> queue = requestsByGroup.get(group);
			if (queue != null && queue.size() > 0) {
				int count;
				if (AppSettings.connMax > 0) {
					count = countGroup(group);

					while (count < AppSettings.connMax) {
						Request request = queue.poll();
						if (request == null)
							break;

						if (request.state <= 1) {
							request.task.start();
							count++;
						}
					}

				} else {
					Request request;
					while ((request = queue.poll()) != null) {
						if (request.state <= 1)
							request.task.start();
					}
				}
			}
		}

		@Override
		public final void onStart(final HttpTask task) {
			// The state check keeps a repeated onStart from counting the same request twice.
			if (state < 2) {
				setState(2);

				ArrayList<Request<?>> active = activeByGroup.get(group);
				if (active == null) {
					active = new ArrayList<Request<?>>(AppSettings.connMax);
					activeByGroup.put(group, active);
				}
				active.add(this);
				activeCount++;

                if (countListener != null)
                    countListener.onCountChanged(activeCount);

                // cancel the request if it is still running after the delay
                if (retryDelay > 0) {
                	// postDelayed takes milliseconds, so retryDelay is in ms; the Handler uses the
                	// looper of the thread that called start.
                	new Handler().postDelayed(new Runnable() { @Override public void run() {
                		if (!task.cancelled)
                			Request.this.cancel(true);
					} }, retryDelay);
				}
			}
		}

		/**
		 * Only a RUNNING task is interrupted; a request still new or queued is finished directly.
		 */
		void cancel(boolean startQueued) {
			AsyncTask.Status status = task.getStatus();
			if (status == AsyncTask.Status.RUNNING) {
				task.cancelReason = startQueued ? 0 : 1;
				try {
					task.cancel(true);

					final HttpRequest request = task.client;
					if (request != null) {
						final HttpURLConnection connection = request.connection;
						if (connection != null) {
							// The disconnect runs on its own thread rather than the calling
							// thread, to break the blocked I/O in doInBackground.
							new Thread(new Runnable() { @Override public void run() {
								connection.disconnect(); }
							}).start();
						}
					}

				} catch (Exception e) { e.printStackTrace(); }
			}

			// Done, failed or aborted requests are left as they are.
			if (state <= 2)
				finish(startQueued);
		}

		@Override
		public final void onCancelled(int reason) {
			finish(reason == 0);
		}

		final void setState(int state) {
			final int old = this.state;
			this.state = state;

			if (stateListener != null)
				stateListener.onStateChanged(state, old, this);

			// States above 2 (done, aborted, failed) are reported as removals; states 0 to 2 are
			// reported as additions, so each early transition is announced again.
			if (taskListener != null && state > 2)
				taskListener.onRequestRemoved(this);
			else if (taskListener != null)
				taskListener.onRequestAdded(this);
		}

	}

}
