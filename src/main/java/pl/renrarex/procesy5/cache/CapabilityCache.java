/*
 * Keeps each server's WFS capabilities layer list, keyed by server key, and passes load results on
 * to registered filters. requestCapabilities first registers the caller's filter. It then returns
 * the task id already recorded for that server, or enqueues a new GetCapabilities request. That
 * request's state listener updates runningTasks and entries, clears the server's TypeCache
 * schemas, and walks the pending listeners. A listener stays pending until its matches call
 * returns true, so returning false keeps it for later results. All state sits in static maps and
 * lists shared by every caller.
 */
package pl.renrarex.procesy5.cache;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.wfs.CapabilitiesParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class CapabilityCache
{
	/**
	 * One server's capabilities: the title plus the layer list, with a fullName index built once
	 * in the constructor.
	 */
	public static final class CapabilityEntry
	{
		public final String title;
		public final ArrayList<TableInfo> layers;
		public final HashMap<String, TableInfo> layersByName;

		CapabilityEntry(final String title, final ArrayList<TableInfo> list) {
			this.title = title;
			// A null list becomes an empty one, so layers is never null.
			this.layers = (list != null ? list : new ArrayList<TableInfo>());
			this.layersByName = new HashMap<>(list != null ? list.size() : 0);
			if (list != null) {
				for (final TableInfo info : list) {
					// If two layers share a fullName, both stay in layers but the index keeps only
					// the later one.
					layersByName.put(info.fullName, info);
				}
			}
		}

	}

	public static interface CapabilityFilter
	{
		/**
		 * Return true to be removed from the pending list. infos is non-null only in state 3 with
		 * at least one layer, and message is passed only in state 5.
		 */
		boolean matches(HashMap<String, CapabilityEntry> capabilities, String serverKey, ArrayList<TableInfo> infos, String message, int requestCode);
	}

	/**
	 * Returns the live map itself, so changes made by the caller affect the cache.
	 */
	public static HashMap<String, CapabilityEntry> getEntries() {
		return entries;
	}

	/**
	 * serverKey is the key given to addListener. A requestCode of -1 matches any task id.
	 */
	private static final class ListenerEntry
	{
		String serverKey;
		CapabilityFilter filter;
		int requestCode;

		private ListenerEntry(final String serverKey, final CapabilityFilter filter) {
			this.serverKey = serverKey;
			this.filter = filter;
			this.requestCode = -1;
		}

	}

	private static final HashMap<String, CapabilityEntry> entries;
	private static final HashSet<CapabilityFilter> pendingFilters;
	private static final ArrayList<ListenerEntry> pending;
	/**
	 * Server key mapped to task id, from state 2 until state 3, 4 or 5 removes it.
	 */
	private static HashMap<String, Integer> runningTasks;

	static {
		runningTasks = new HashMap<>(1);
		entries = new HashMap<>();
		pending = new ArrayList<>(1);
		pendingFilters = new HashSet<>(1);
	}

	public static int requestCapabilities(final ServerSettings server, final CapabilityFilter callback) {
		final String authHeader = server.authHeader;
		final int sslMode = server.sslMode;
		final String serverKey = server.key;
		final String urlstr = server.host;
		// The filter is registered before the duplicate check, so a caller joining a running
		// request is still notified when it ends.
		if (callback != null) {
			addListener(serverKey, callback);
		}
		// sprawdź czy nie ma już zadania
		if (runningTasks.containsKey(serverKey)) {
			// Reuses the recorded task and enqueues nothing new.
			return runningTasks.get(serverKey);
		} else {
			return RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_wfs_capab), urlstr, authHeader, urlstr, WfsUrlBuilder.getCapabilitiesUrl(urlstr, "WFS"), sslMode, new CapabilitiesParser(urlstr), null, true, 0, new RequestManager.StateListener<CapabilitiesParser>() {

				@Override
				public void onStateChanged(final int newState, final int oldState, final RequestManager.Request<CapabilitiesParser> request) {
					int i;
					final HttpTask<CapabilitiesParser> http = request.task;
					final int taskId = http.taskId;
					switch (newState) {
					case 2:
						// State 2 only records the id and returns without notifying listeners.
						runningTasks.put(serverKey, taskId);
						return; // nie notyfikuj
						
					case 3: {
						// The key is removed before listeners run, so a listener that calls
						// requestCapabilities starts a fresh task.
						runningTasks.remove(serverKey);
						final CapabilitiesParser parser = http.handler;
						ArrayList<TableInfo> infos = parser.featureTypes;
						// Clearing the parser field leaves the cache entry as the only holder of
						// the list.
						parser.featureTypes = null;
						// An empty list is treated as null: no entry is stored, and listeners get
						// null infos.
						if (infos != null && infos.size() == 0) {
							infos = null;
						}
						// The old entry and the server's TypeCache schemas are dropped on every
						// reload, even if the new list is empty.
						entries.remove(serverKey);
						// wyczyść cache DescribeType
						TypeCache.clearTypeCache(serverKey);
						if (infos != null) {
							entries.put(serverKey, new CapabilityEntry(parser.baseUrl, infos));
						}
						// zawiadom nasłuchiwaczy
						i = -1;
						// After a removal, --i keeps the index on the element that shifted down.
						// For example, with [A, B] and A matching, i returns to -1 and the next
						// ++i reads B at 0.
						while (++i < pending.size()) {
							final ListenerEntry entry = pending.get(i);
							// A requestCode of -1 or a null serverKey acts as a wildcard.
							if ((entry.requestCode == -1 || entry.requestCode == taskId) // opcjonalnie
									&& (entry.serverKey == null || entry.serverKey.equals(serverKey)) // opcjonalnie
									&& entry.filter.matches(entries, serverKey, infos, null, taskId)) {
								pending.remove(i);
								pendingFilters.remove(entry.filter);
								--i;
							}
						}
					}
						break;
						
					case 4: {
						// State 4 leaves entries as they are and notifies with null infos and a
						// null message.
						runningTasks.remove(serverKey);
						// zawiadom nasłuchiwaczy
						i = -1;
						while (++i < pending.size()) {
							final ListenerEntry entry = pending.get(i);
							if ((entry.requestCode == -1 || entry.requestCode == taskId) // opcjonalnie
									&& (entry.serverKey == null || entry.serverKey.equals(serverKey)) // opcjonalnie
									&& entry.filter.matches(entries, serverKey, null, null, taskId)) {
								pending.remove(i);
								pendingFilters.remove(entry.filter);
								--i;
							}
						}
					}

						break;

					case 5: {
						// State 5 also leaves entries untouched, but passes request.message to the
						// filters.
						runningTasks.remove(serverKey);
						// zawiadom nasłuchiwaczy
						i = -1;
						while (++i < pending.size()) {
							final ListenerEntry entry = pending.get(i);
							if ((entry.requestCode == -1 || entry.requestCode == taskId) // opcjonalnie
									&& (entry.serverKey == null || entry.serverKey.equals(serverKey)) // opcjonalnie
									&& entry.filter.matches(entries, serverKey, null, request.message, taskId)) {
								pending.remove(i);
								pendingFilters.remove(entry.filter);
								--i;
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
	}

	/**
	 * Null when the server has no entry, including after a load that returned no layers.
	 */
	public static ArrayList<TableInfo> getLayerList(final String serverKey) {
		final CapabilityEntry entry = entries.get(serverKey);
		return entry == null ? null : entry.layers;
	}

	/**
	 * Looks up by fullName through the index; use findLayerByName for a shortName.
	 */
	public static TableInfo getLayer(final String serverKey, final String fullName) {
		final CapabilityEntry entry = entries.get(serverKey);
		return entry != null ? entry.layersByName.get(fullName) : null;
	}

	/**
	 * Filters are deduplicated through a HashSet. A filter already pending is ignored, even when
	 * given a different serverKey.
	 */
	public static void addListener(final String serverKey, final CapabilityFilter filter) {
		if (filter != null && !pendingFilters.contains(filter)) {
			pending.add(new ListenerEntry(serverKey, filter));
			pendingFilters.add(filter);
		}
	}

	/**
	 * Compares by reference and removes every pending entry that holds this filter.
	 */
	public static void removeListener(final CapabilityFilter filter) {
		int i = -1;
		while (++i < pending.size()) {
			if (pending.get(i).filter == filter) {
				pending.remove(i);
				pendingFilters.remove(filter);
				--i;
			}
		}
	}

	/**
	 * Linear scan returning the first layer whose shortName equals name. An empty or null name
	 * returns null without reading entries.
	 */
	public static TableInfo findLayerByName(final String serverKey, final String name) {
		if (!TextUtils.isEmpty(name)) {
			for (final TableInfo info : entries.get(serverKey).layers) {
				if (name.equals(info.shortName)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * runningTasks is kept, so in-flight task ids are still returned until those tasks end.
	 */
	public static void clear() {
		// Pending listeners are discarded without being called.
		entries.clear();
		pending.clear();
		pendingFilters.clear();
	}
}
