/*
 * Turns a layer's pending row edits into one WFS 1.0.0 Transaction document of Delete, Insert and
 * Update operations and posts it through RequestManager. When the reply status is wfs:SUCCESS, it
 * empties the layer's cached result rows and reloads the layer. The layer's loading flag acts as a
 * lock: sending is refused while it is set, the request callbacks set it, and unlockLayer clears
 * it on success, failure or cancellation. Progress and outcome reach the caller through
 * SyncListener.
 */
package pl.renrarex.procesy5.layers;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.PagedResults;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.wfs.TransactionResponseParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;
import pl.renrarex.procesy5.wfs.WfsXml;

public final class WfsTransaction {
	final MainActivity activity;

	public WfsTransaction(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Clears the loading flag and refreshes the layer's expanded entry in the adapter; the
	 * callback does this for every terminal state.
	 */
	final void unlockLayer(TimelineModel layer) {
		layer.loading = false;
		activity.layerAdapter.refreshExpanded(layer);
	}

	/**
	 * Collects the layer's pending row changes into one WFS transaction and posts it; failures
	 * before posting are reported with request id -1. A null server or layer reports nothing.
	 */
	public final void sendTransaction(final ServerSettings server, final TimelineModel layer, WfsXml.RowIterator rows, final SyncListener listener) {
		String errorMessage = null;
		if (server != null && layer != null) {
			if (layer.loading) {
				errorMessage = App.instance.getString(R.string.message_layer_loading);
			} else {
				final String url = WfsUrlBuilder.wfsBaseUrl(layer.getDescription());
				String xml = null;
				final TableStruct struct = layer.columns;
				// Without column structure or rows, xml stays null and the caller gets the no-data
				// message.
				if (struct != null && rows != null) {
					final StringBuilder buffer = new StringBuilder(4096);
					final StringBuilder temp = new StringBuilder(512);
					buffer.append("<Transaction xmlns=\"http://www.opengis.net/wfs\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"1.0.0\" service=\"WFS\" xmlns:p5_default_db=\"https://office.example/wfs/default_db\" xmlns:gml=\"http://www.opengis.net/gml\">");
					final String clean_name = StringEscapeUtils.escapeXml10(struct.info.title);
					final String full_name = struct.info.fullName;
					final String short_name = struct.info.shortName;
					final Column[] columns = struct.columns;
					final short[] order = struct.sortedIndices;
					final int primaryKeyIndex = struct.idIndex;
					// Set once any operation has been appended, so a Transaction wrapper with
					// nothing inside is never sent.
					boolean transaction = false;
					while (rows.hasNext()) {
						String[] originalValues = rows.getOriginalValues();
						String[] editedValues = rows.getEditedValues();
						TimelineModel.RowState status = rows.getRowState();
						// Row states are checked in the order pinned, active, marked, so a pinned
						// row yields only a Delete whatever its other flags. Rows without changes
						// are skipped.
						if (status != null && status.hasChanges()) {
							if (status.pinned) {        // usuwanie
								if (originalValues != null) {
									buffer.append("<Delete xmlns=\"http://www.opengis.net/wfs\" typeName=\"").append(full_name).append("\"><Filter xmlns=\"http://www.opengis.net/ogc\"><FeatureId xmlns=\"http://www.opengis.net/ogc\" fid=\"");
									// The feature id is the short name, a dot, and the original
									// primary key value; for example, short name roads and key 17
									// give roads.17.
									buffer.append(short_name.concat(".").concat(originalValues[primaryKeyIndex]));
									buffer.append("\"/></Filter></Delete>");
									transaction = true;
								}
							} else if (status.active) { // dodawanie
								if (editedValues != null) {
									// temp is cleared first so that a failed appendInsert leaves
									// nothing behind; only a true return copies the fragment into
									// the transaction.
									temp.setLength(0);
									if (WfsXml.appendInsert(temp, clean_name, short_name, columns, order, editedValues, primaryKeyIndex)) {
										buffer.append(temp);
										temp.setLength(0);
										transaction = true;
									}
								}
							} else if (status.marked) { // zmiana - wysylamy tylko gdy zmieniono cokolwiek
								// Both value arrays must have the same length, because values are
								// compared position by position.
								if (originalValues != null && editedValues != null && originalValues.length == editedValues.length) {
									final int length = editedValues.length;
									boolean change = false;
									temp.setLength(0);
									temp.append("<Update xmlns=\"http://www.opengis.net/wfs\" typeName=\"").append(full_name).append("\">");
									for (int i = 0; i < length; i++) {
										if (i != primaryKeyIndex) {
											// Row position i maps to column order[i]. The primary
											// key is excluded, and only searchable columns are
											// compared, with null counting as equal to null.
											final Column column = columns[order[i]];
											if (column.searchable && !StringUtils.equals(originalValues[i], editedValues[i])) {
												change = true;
												temp.append("<Property xmlns=\"http://www.opengis.net/wfs\">");
												temp.append("<Name xmlns=\"http://www.opengis.net/wfs\">");
												temp.append(column.label);
												temp.append("</Name>");
												temp.append("<Value xmlns=\"http://www.opengis.net/wfs\">");
												// An empty edited value writes an empty Value
												// element.
												if (!TextUtils.isEmpty(editedValues[i])) {
													WfsXml.appendValue(temp, column.kind, editedValues[i]);
												}
												temp.append("</Value>");
												temp.append("</Property>");
											}
										}
									}
									// The Update targets the feature by its original key and is
									// copied into the transaction only if at least one property
									// differed.
									temp.append("<Filter xmlns=\"http://www.opengis.net/ogc\"><FeatureId xmlns=\"http://www.opengis.net/ogc\" fid=\"");
									temp.append(short_name.concat(".").concat(originalValues[primaryKeyIndex]));
									temp.append("\" /></Filter></Update>");
									if (change) {
										buffer.append(temp);
										transaction = true;
									}
								}
							}
						}
					}
					buffer.append("</Transaction>");
					if (transaction) xml = buffer.toString();
				}

				if (TextUtils.isEmpty(xml)) {
					errorMessage = App.instance.getString(R.string.message_no_synch_data);
				} else {
					RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_synch), layer.pattern, server.authHeader, layer.getDescription(), url, server.sslMode, new TransactionResponseParser(), xml, true, 0, new RequestManager.StateListener<TransactionResponseParser>() {
						@Override
						public final void onStateChanged(int state, int oldState, RequestManager.Request<TransactionResponseParser> request) {
							switch (state) {
								case 1: // uruchamiamy zadanie
									layer.loading = true;
									activity.layerAdapter.setStatus(layer, 2);
									break;
								case 2:
									if (oldState != 1) {
										layer.loading = true;
									}
									activity.layerAdapter.setStatus(layer, 3);
									if (listener != null) listener.onStored(request.task.taskId);
									break;
								case 3:
									unlockLayer(layer);
									final TransactionResponseParser response = request.task.handler;
									// Success requires the parsed status to equal wfs:SUCCESS,
									// ignoring case; a missing status counts as failure.
									boolean success = (response.status != null && response.status.equalsIgnoreCase("wfs:SUCCESS"));
									if (success) {
										// After refreshIfChanged, the layer's cached result rows
										// and key lookup are emptied before the layer is reloaded.
										layer.refreshIfChanged();
										PagedResults results = activity.layerAdapter.filterState.findResults(layer);
										if (results != null) {
											results.rows.clear();
											results.recordsByKey.clear();
										}
										activity.reloadLayer(layer);
									}
									if (listener != null) {
										final String shortStatus;
										final String status = response.status;
										if (TextUtils.isEmpty(status)) {
											shortStatus = "";
										} else {
											// The listener gets the status without its prefix up
											// to the first colon. For example, wfs:SUCCESS becomes
											// SUCCESS, a status without a colon stays whole, and
											// an empty or missing one becomes an empty string.
											final int index = status.indexOf(":");
											shortStatus = index < 0 ? status : status.substring(index + 1);
										}
										// On success the message is null; otherwise the request's
										// message is passed, together with whatever inserted ids
										// the parser holds.
										listener.onResult(request.task.taskId, layer, shortStatus, response.insertedIds, success, success ? null : request.message);
									}
									break;
								case 4:
									unlockLayer(layer);
									if (listener != null) listener.onResult(request.task.taskId, layer, null, null, false, App.instance.getString(R.string.canceled));
									break;
								case 5:
									unlockLayer(layer);
									if (listener != null) listener.onResult(request.task.taskId, layer, null, null, false, request.message);
									break;
							}
						}
					});
				}
			}
		}
		if (errorMessage != null && listener != null) {
			// These failures before posting carry an empty status and no inserted ids.
			listener.onResult(-1, layer, "", null, false, errorMessage);
		}
	}

	public interface SyncListener {
		void onStored(int requestId);
		void onResult(int requestId, TimelineModel layer, String status, ArrayList<TransactionResponseParser.InsertedFeatureId> inserted, boolean success, String message);
	}
}
