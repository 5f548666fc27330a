/*
 * Loads a layer's features from a WFS server, either directly through loadFeatures or through
 * refreshFeatures. refreshFeatures first asks for the hit count for the layer's filter and bounds,
 * then chains into loadFeatures with that count. loadFeatures requests the rows and hands them to
 * a LoadListener through finishLoad. Each running request is registered in the shared LayerCache
 * under its request id, which also sets the layer's loading flag. A callback whose id no longer
 * maps to the layer produces no result.
 */
package pl.renrarex.procesy5.layers;

import java.util.ArrayList;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.cache.HitsRequest;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser;
import pl.renrarex.procesy5.wfs.MatchedCountParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class FeatureLoader {
	final MainActivity activity;
	final LayerCache cache;

	FeatureLoader(MainActivity activity, LayerCache cache) {
		this.activity = activity;
		this.cache = cache;
	}

	/**
	 * matchedCount is not fetched here; it is passed unchanged to the parser and the listener, and
	 * refreshFeatures supplies it from its hit-count request.
	 */
	public final void loadFeatures(final ServerSettings server, final TimelineModel layer, final int offset, final int limit, final int matchedCount, final Bounds bounds, final LoadListener listener) {
		if (server != null && !layer.loading) {
			final TableStruct columns = layer.columns;
			final TableInfo info = layer.info;
			if (columns != null && info != null) {
				String url = WfsUrlBuilder.featureQueryUrl("WFS", info, columns, layer.filterGroup, bounds, layer.sort, offset, limit);
				RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_getfeature), layer.pattern, server.authHeader, info.key, url, server.sslMode, new FeatureCollectionParser(), null, true, 0, new RequestManager.StateListener<FeatureCollectionParser>() {
					@Override
					public final void onStateChanged(int status, int oldState, RequestManager.Request<FeatureCollectionParser> request) {
						FeatureCollectionParser result = request.task.handler;
						int requestId = request.task.taskId;
						switch (status) {
							case 1:     // uruchamiamy zadanie
								cache.addLayer(requestId, layer);
								activity.layerAdapter.setStatus(layer, 2);
								break;
							case 2:     // przetwarzanie zadania po zakończeniu
								// When oldState is 1 the layer is not registered again here.
								if (oldState != 1) {   // zapytanie sieci lub brak danych w cache
									cache.addLayer(requestId, layer);
								}
								activity.layerAdapter.setStatus(layer, 3);

								String titleField = layer.subtitle;
								Column[] infoColumns = columns.columns;
								// Attributes follow sortedIndices, so position i of a parsed row
								// maps to column sortedIndices[i]. For example, sortedIndices {2,
								// 0} gives attribute 0 from columns[2] and attribute 1 from
								// columns[0]. An index outside the column array leaves a null
								// slot.
								short[] resultOrder = columns.sortedIndices;
								int count = resultOrder.length;
								FeatureCollectionParser.FeatureAttribute[] attributes = new FeatureCollectionParser.FeatureAttribute[count];
								int colCount = infoColumns.length;
								for (int i = 0; i < count; i++) {
									short column = resultOrder[i];
									if (column >= 0 && column < colCount) {
										final Column infoColumn = infoColumns[column];
										attributes[i] = new FeatureCollectionParser.FeatureAttribute(infoColumn.label, i, infoColumn.kind.code);
									}
								}

								// The parser is configured in the processing state, with an empty
								// row list that finishLoad later collects through takeRows.
								result.configure(titleField, attributes, new ArrayList<String[]>(), offset, limit, matchedCount);
								if (listener != null) listener.onStored(requestId);
								break;
							case 3: // zakonczylo sie prawidlowo
								if (layer.loading) {
									finishLoad(true, requestId, layer, offset, matchedCount, bounds, null, result, listener);
									break;
								}
								// warstwa juz nie jest ladowana - konczymy jak przy bledzie
							case 4: // anulowane
							case 5: // błąd żądania
								finishLoad(false, requestId, layer, 0, 0, bounds, request.message, result, listener);
								break;
						}
					}
				});
			} else if (listener != null) {
				// Without column structure or table info no request is made, and the listener gets
				// request id -1 with an error text.
				listener.onResult(false, -1, layer, null, 0, matchedCount, bounds, App.instance.getString(R.string.error_no_layer_info));
			}
		}
	}


	public final void refreshFeatures(final ServerSettings server, final TimelineModel layer, final int offset, final int limit, final Bounds bounds, final LoadListener listener) {
		if (server != null && !layer.loading) {
			final TableInfo info = layer.info;
			final FilterGroup filterGroup = layer.filterGroup;
			HitsRequest.requestHits(server, info, filterGroup, bounds, offset, limit, new RequestManager.StateListener<MatchedCountParser>() {
				@Override
				public void onStateChanged(int state, int oldState, RequestManager.Request<MatchedCountParser> request) {
					MatchedCountParser result = request.task.handler;
					int requestId = request.task.taskId;
					switch (state) {
						case 1:
						case 2:
							if (layer.loading) return;
							// State 2 that follows state 1 is not registered again. State 1, or
							// state 2 reached without it, registers the request and sets status 2
							// or 3 respectively.
							if (state != 2 || oldState != 1) {
								cache.addLayer(requestId, layer);
								if (state == 1) {
									activity.layerAdapter.setStatus(layer, 2);
								} else {
									activity.layerAdapter.setStatus(layer, 3);
								}
							}
							break;

						case 3: // zakonczylo sie prawidlowo
						case 4:
						case 5:
							// The flag is read before removeLayer, which clears it; that cleared
							// flag is also what lets the chained loadFeatures pass its not-loading
							// check.
							final boolean loading = layer.loading;
							if (cache.removeLayer(requestId, layer)) {
								activity.layerAdapter.refreshExpanded(layer);
								// Features are loaded only after a successful count, and only
								// while the layer still holds the same info and filterGroup
								// objects it had when the count was requested.
								if (loading && state == 3 && layer.info == info && layer.filterGroup == filterGroup) {
									final int matchedCount = (int) result.matchedCount;
									loadFeatures(server, layer, offset, limit, matchedCount, bounds, listener);
								}
							}
							break;
					}
				}
			});
		}
	}

	/**
	 * A result is delivered only if this request id is still mapped to this layer in the cache;
	 * otherwise the listener is not called, but the parser is reset either way. Rows are taken
	 * from the parser only on success.
	 */
	final void finishLoad(boolean success, int requestId, TimelineModel layer, int offset, int matchedCount, Bounds bounds, String message, FeatureCollectionParser result, LoadListener listener) {
		if (cache.removeLayer(requestId, layer)) {
			layer.loading = false;
			if (listener != null) {
				listener.onResult(success, requestId, layer, success ? result.takeRows() : null, offset, matchedCount, bounds, message);
			}
			activity.layerAdapter.refreshExpanded(layer);
		}
		result.reset();
	}

	public interface LoadListener {
		void onStored(int requestId);
		void onResult(boolean success, int requestId, TimelineModel layer, ArrayList<String[]> rows, int offset, int matchedCount, Bounds bounds, String message);
	}
}
