/*
 * Enqueues a WFS hits request for one layer. The URL is built from info.key and info.fullName with
 * the optional filter, bounds, startIndex and count, and info.alias serves as the display title.
 * The server supplies the auth header and sslMode. Nothing is cached and no task id is returned,
 * so results arrive only through stateListener.
 */
package pl.renrarex.procesy5.cache;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.wfs.MatchedCountParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class HitsRequest
{
	public static void requestHits(final ServerSettings server, final TableInfo info, final FilterGroup optionalFilter, final Bounds bounds, final int startIndex, final int count, final RequestManager.StateListener<MatchedCountParser> stateListener) {
		final String authHeader = server.authHeader;
		final int sslMode = server.sslMode;
		RequestManager.enqueueRequest(App.instance.getString(R.string.title_request_hits), info.alias, authHeader, info.key, WfsUrlBuilder.hitsUrl(info.key, info.fullName, optionalFilter, bounds, startIndex, count), sslMode, new MatchedCountParser(), null, true, 0, stateListener);
	}
}
