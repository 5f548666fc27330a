/*
 * Caches DescribeFeatureType column arrays per server key and type name, and notifies
 * PendingFilter listeners. requestType registers the filter and reuses a running task for the same
 * server and type if one is recorded. Otherwise it enqueues a SchemaParser request. The state
 * listener stores or removes the cached columns, then calls applyPending. CapabilityCache calls
 * clearTypeCache whenever a server's capabilities are reloaded, so cached schemas never outlive a
 * reload.
 */
package pl.renrarex.procesy5.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.wfs.SchemaParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class TypeCache
{
	private static final ArrayList<PendingEntry> pending;
	private static final HashSet<PendingFilter> pendingListeners;
	/**
	 * Server key, then type fullName, then the column array; an absent value means no usable
	 * schema.
	 */
	private static final HashMap<String, HashMap<String, Column[]>> typeCache;
	/**
	 * Server key, then type fullName, then task id, from state 2 until state 3, 4 or 5.
	 */
	private static HashMap<String, HashMap<String, Integer>> runningTasks;

	public interface PendingFilter
	{
		/**
		 * Return true to be removed from the pending list. types is null when the schema did not
		 * match, had no columns, or the request ended in state 4 or 5.
		 */
		boolean matches(String serverKey, TableInfo info, String namespace, Column[] types, String message, int requestCode);
	}

	static {
		runningTasks = new HashMap<>(1);
		typeCache = new HashMap<>();
		pending = new ArrayList<>(1);
		pendingListeners = new HashSet<>(1);
	}

	/**
	 * Convenience overload that wraps the loose fields in a new TableInfo.
	 */
	public static int requestType(final ServerSettings server, final String fullName, final String baseType, final String prefix, final String shortName, final PendingFilter filter) {
		return requestType(server, new TableInfo(fullName, baseType, prefix, shortName), filter);
	}

	public static int requestType(final ServerSettings server, final TableInfo info, final PendingFilter filter) {
		// In this method baseType holds info.fullName, the type name and cache key. fullName holds
		// info.alias, used only as the display title.
		final String baseUrl = info.key;
		final String baseType = info.fullName;
		final String shortName = info.shortName;
		final String fullName = info.alias;
		final String authHeader = server.authHeader;
		final int sslMode = server.sslMode;
		final String serverKey = server.key;
		if (filter != null) {
			// The entry is bound to this type name, so it matches only results for the same
			// fullName.
			addPending(serverKey, baseType, filter);
		}
		HashMap<String, Integer> m = runningTasks.get(serverKey);
		if (m == null) {
			runningTasks.put(serverKey, (m = new HashMap<>()));
		} else {
			if (m.containsKey(baseType)) {
				// Reuses the running task's id without enqueueing again.
				return m.get(baseType);
			}
		}
		// A final alias for the anonymous listener; it is the same map stored in runningTasks.
		final HashMap<String, Integer> runningForKey = m;
		return RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_type_adv), fullName, authHeader, baseUrl, WfsUrlBuilder.describeFeatureTypeUrl(baseUrl, "WFS", baseType), sslMode, new SchemaParser(shortName), null, true, 0, new RequestManager.StateListener<SchemaParser>() {

			@Override
			public void onStateChanged(final int newState, final int oldState, final RequestManager.Request<SchemaParser> request) {
				final HttpTask<SchemaParser> http = request.task;
				final int taskId = http.taskId;
				switch (newState) {
				case 2:
					// State 2 only records the task id and returns without notifying.
					runningForKey.put(baseType, taskId);
					return; // nie notyfikuj
					
				case 3: {
					runningForKey.remove(baseType);
					final SchemaParser parser = http.handler;
					Column[] attributes;
					
					// The result is accepted only when the parser matched the requested element
					// and its type equals baseType. Any other response is treated as having no
					// schema.
					if (parser.matchedElementName.equals(parser.requestedName) && parser.elementType.equals(parser.baseType)) {
						final ArrayList<Column> columns = parser.attributes;
						final int len = columns.size();
						// Zero columns gives null, so an empty schema behaves like a mismatch. The
						// array is copied before the parser's list is cleared.
						attributes = len > 0 ? columns.toArray(new Column[len]) : null;
						columns.clear();
					} else {
						attributes = null;
					}
					// With an empty or null server key nothing is cached, but listeners are still
					// notified.
					if (!TextUtils.isEmpty(serverKey)) {
						HashMap<String, Column[]> m = typeCache.get(serverKey);
						if (m == null) {
							typeCache.put(serverKey, (m = new HashMap<String, Column[]>()));
						}
						if (attributes != null) {
							m.put(baseType, attributes);
						} else {
							// A null result removes any older cached schema, so getCachedTypes
							// returns null afterwards.
							m.remove(baseType);
						}
					}
					TypeCache.applyPending(taskId, serverKey, info, parser.namespace, attributes, null);
				}
					break;
					
				case 4: {
					runningForKey.remove(baseType);
					// State 4 passes no namespace, types or message.
					TypeCache.applyPending(taskId, serverKey, info, null, null, null);
				}
					break;
					
				case 5: {
					runningForKey.remove(baseType);
					// State 5 passes request.message, with no types.
					TypeCache.applyPending(taskId, serverKey, info, null, null, request.message);
				}
					break;
					
				default:
					break;
				}
			}
		});
	}

	/**
	 * runningTasks is not reset, so a repeated request still returns an in-flight task id until that
	 * task ends.
	 */
	public static void clear() {
		// Pending filters are discarded without being called.
		typeCache.clear();
		pending.clear();
		pendingListeners.clear();
	}

	/**
	 * Uses the same removal walk as CapabilityCache: --i after a removal keeps the index on the
	 * shifted element. A null serverKey or typeName, or a requestCode of -1, matches anything.
	 */
	private static void applyPending(final int requestCode, final String serverKey, final TableInfo info, final String namespace, final Column[] attributes, final String message) {
		int i = -1;
		while (++i < pending.size()) {
			final PendingEntry entry = pending.get(i);
			if ((entry.requestCode == -1 || entry.requestCode == requestCode) // opcjonalnie
					&& (entry.serverKey == null || entry.serverKey.equals(serverKey)) // opcjonalnie
					&& (entry.typeName == null || entry.typeName.equals(info.fullName)) // opcjonalnie
					&& entry.filter.matches(serverKey, info, namespace, attributes, message, requestCode)) {
				pending.remove(i);
				pendingListeners.remove(entry.filter);
				--i;
			}
		}
	}

	/**
	 * Package-private; CapabilityCache calls it when a server's capabilities are reloaded.
	 */
	static void clearTypeCache(final String serverKey) {
		typeCache.remove(serverKey);
	}

	/**
	 * Deduplicates by filter. A second registration of the same filter for another type is ignored
	 * until the first is removed.
	 */
	public static void addPending(final String serverKey, final String typeName, final PendingFilter filter) {
		if (filter != null && !pendingListeners.contains(filter)) {
			pending.add(new PendingEntry(serverKey, typeName, filter));
			pendingListeners.add(filter);
		}
	}

	/**
	 * Null when the server or the type has no cached columns.
	 */
	public static Column[] getCachedTypes(final String serverKey, final String fullName) {
		final HashMap<String, Column[]> m = typeCache.get(serverKey);
		return m == null ? null : m.get(fullName);
	}

	private final static class PendingEntry
	{
		String serverKey;
		String typeName;
		PendingFilter filter;
		int requestCode;

		private PendingEntry(final String serverKey, final String typeName, final PendingFilter filter) {
			this.serverKey = serverKey;
			this.typeName = typeName;
			this.filter = filter;
			// -1 matches any task id in applyPending.
			this.requestCode = -1;
		}

	}
}
