/*
 * Holds the app's preferences as static fields. Defaults are set at class load, and load
 * overwrites them from the default SharedPreferences. Some setters write their value to
 * preferences: row counts, fetchHits, colorApply, the WMS names, the DB URL and the map view.
 * Others only store the field and call the single listener: map vector, app cache, layer type,
 * hits and the cluster settings. The cluster distance and font are kept raw in preferences but
 * scaled in the fields, both by load and by the setters.
 */
package pl.renrarex.procesy5.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class AppSettings
{
	public static final String cacheDir;

	public static boolean appCache;
	public static boolean colorApply; // kolorowanie
	public static boolean fetchHits;
	public static boolean mapVector;
	public static boolean tabHScroll;
	public static float mapZoom;

	public static float tabCellSpacing;
	public static float tabFontSize;
	public static float tabHeaderFontSize;
	public static int connMax;
	public static int connTimeout;
	public static int clusterDist; // klastrowanie
	public static int clusterFont;
	public static int clusterZoom;
	private static final String[] layerTypeDescs;
	public static int hits;
	public static double mapLon;
	public static double mapLat;

	public static int layerType;
	public static int listRowCount;
	public static int tableRowCount;
	public static String title;
	public static String wmsTabName;
	public static String wmsColName;

	public interface SettingsListener
	{
		void onChanged(String key, Object value);
	}

	public static SettingsListener listener;

	static {
		// Needs App.instance to exist when this class is first loaded.
		cacheDir = App.instance.getCacheDir().getAbsolutePath();
		wmsTabName = "p5_default_db:WMS_MAPS";
		wmsColName = "MAP_URL";
		tableRowCount = 20;
		listRowCount = 20;
		colorApply = true;
		tabFontSize = 14f;
		tabHeaderFontSize = 15f;
		tabCellSpacing = 4f;
		tabHScroll = true;
		connMax = 1;
		connTimeout = 180;
		hits = 0;
		fetchHits = true;
		mapZoom = 11f;
		mapLon = 18.645278d;
		mapLat = 54.347500d;
		mapVector = false;
		appCache = false;
		clusterDist = 20;
		clusterFont = 10;
		clusterZoom = 0;
		layerType = 0;
		// Read once at class load; getLayerTypeDesc indexes into this array.
		layerTypeDescs = App.instance.getResources().getStringArray(R.array.array_layer_type_desc);
	}

	public static void setMapView(float zoom, double lon, double lat) {
		AppSettings.mapZoom = zoom;
		// Zoom is stored as a float, but lon and lat are stored as strings, because
		// SharedPreferences has no double type.
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putFloat("map_zoom", zoom).apply();
		AppSettings.mapLon = lon;
		AppSettings.putString("map_lon", String.valueOf(lon));
		AppSettings.mapLat = lat;
		AppSettings.putString("map_lat", String.valueOf(lat));
	}

	public static void load(final Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			AppSettings.listRowCount = sharedPrefs.getInt("l_rowcount", 20);
			AppSettings.tableRowCount = sharedPrefs.getInt("t_rowcount", 20);
			// These values are stored as strings and parsed here; the row counts are read as plain
			// ints.
			AppSettings.connMax = Integer.parseInt(sharedPrefs.getString("conn_max", "1"));
			AppSettings.connTimeout = Integer.parseInt(sharedPrefs.getString("conn_timeout", "180"));
			AppSettings.tabFontSize = Float.parseFloat(sharedPrefs.getString("tab_font_size", "14.0"));
			AppSettings.tabHeaderFontSize = Float.parseFloat(sharedPrefs.getString("tabh_font_size", "15.0"));
			AppSettings.tabCellSpacing = Float.parseFloat(sharedPrefs.getString("tab_cell_spc", "4.0"));
			AppSettings.tabHScroll = sharedPrefs.getBoolean("tab_h_scroll", true);
			AppSettings.fetchHits = sharedPrefs.getBoolean("fetch_hits", true);
			AppSettings.hits = sharedPrefs.getInt("hit", 0);
			// The stored value is scaled: a stored 2 gives a distance of 10, and the same 2 gives
			// a cluster font of 10.
			AppSettings.clusterDist = sharedPrefs.getInt("cluster_dist", 2) * 5;
			AppSettings.clusterFont = sharedPrefs.getInt("cluster_font", 2) + 8;
			AppSettings.clusterZoom = sharedPrefs.getInt("cluster_zoom", 0);

			AppSettings.mapVector = sharedPrefs.getBoolean("map_vector", false);
			AppSettings.appCache = sharedPrefs.getBoolean("app_cache", false);
			AppSettings.layerType = Integer.valueOf(sharedPrefs.getString("layer_type", "0"));
			AppSettings.colorApply = sharedPrefs.getBoolean("color_apply", AppSettings.colorApply);
			// The title is reset to the localized default on every load, not read from
			// preferences.
			AppSettings.title = context.getString(R.string.title_no_name);
			AppSettings.mapZoom = sharedPrefs.getFloat("map_zoom", AppSettings.mapZoom);
			AppSettings.mapLon = Double.parseDouble(sharedPrefs.getString("map_lon", String.valueOf(AppSettings.mapLon)));
			AppSettings.mapLat = Double.parseDouble(sharedPrefs.getString("map_lat", String.valueOf(AppSettings.mapLat)));
		} catch (Exception e) {
			e.printStackTrace();
			sharedPrefs.edit().clear().apply();
		}
	}

	private static void putInt(final String key, final int value) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.instance).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Only one listener is kept, and it may be null.
	 */
	private static void notifyListener(final String key, final Object value) {
		if (listener != null) {
			listener.onChanged(key, value);
		}
	}

	private static void putString(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putString(key, value).apply();
	}

	private static void putBoolean(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putBoolean(key, value).apply();
	}

	public static void putStringArray(final String key, final String[] value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.instance).edit();
		// Stored as JSON array text; getStringArray reads it back.
		editor.putString(key, new JSONArray(Arrays.asList(value)).toString());
		editor.apply();
	}

	/**
	 * Only notifies the listener; nothing is written to preferences here.
	 */
	public static void setMapVector(boolean b) {
		mapVector = b;
		notifyListener("map_vector", b);
	}

	public static String getDbUrl() {
		return PreferenceManager.getDefaultSharedPreferences(App.instance).getString("db_url",
			"https://server.example/SE/version-git/wfs-data.php/default_db");
	}

	public static String getLayersFileName(String dbName) {
		// For example, dbName "main" gives "layersmain.dat".
		return "layers" + dbName + ".dat";
	}

	public static void setAppCache(boolean b) {
		appCache = b;
		notifyListener("app_cache", b);
	}

	public static void setTableRowCount(int rowCount) {
		tableRowCount = rowCount;
		putInt("t_rowcount", tableRowCount);
	}

	public static void removePref(String key) {
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().remove(key).apply();
	}

	public static void setFetchHits(boolean b) {
		fetchHits = b;
		putBoolean("fetch_hits", fetchHits);
	}

	public static void setListRowCount(int rowCount) {
		listRowCount = rowCount;
		AppSettings.putInt("l_rowcount", listRowCount);
	}

	/**
	 * Returns null when the key is missing or the stored text is not a JSON array.
	 */
	public static String[] getStringArray(String key) {
		String json = PreferenceManager.getDefaultSharedPreferences(App.instance).getString(key, null);
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				int len = array.length();
				String[] values = new String[len];
				// Fills from the end; with a length of 3 the indexes run 2, 1, 0.
				while (--len >= 0) {
					values[len] = array.getString(len);
				}
				return values;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void setColorApply(boolean apply) {
		colorApply = apply;
		putBoolean("color_apply", colorApply);
	}

	public static void setLayerType(int type) {
		layerType = type;
		notifyListener("layer_type", type);
	}

	/**
	 * Also updates WfsUrlBuilder.dbUrl, so URL building sees the new address without a
	 * reload.
	 */
	public static void setDbUrl(String url) {
		WfsUrlBuilder.dbUrl = url;
		AppSettings.putString("db_url", url);
	}

	public static String getLayerTypeDesc(int ix) {
		// ix must be within the bounds of the resource array.
		return layerTypeDescs[ix];
	}

	public static void setHits(int value) {
		hits = value;
		notifyListener("hit", value);
	}

	public static void setWmsTabName(String value) {
		wmsTabName = value;
		putString("wms_tab_name", value);
	}

	public static void setClusterDist(int dist) {
		// The listener receives the scaled value: dist 4 gives 20.
		clusterDist = dist * 5;
		notifyListener("cluster_dist", clusterDist);
	}

	public static void setWmsColName(String value) {
		wmsColName = value;
		putString("wms_col_name", value);
	}

	public static void setClusterFont(int size) {
		// A size of 2 gives a cluster font of 10, which is what the listener receives.
		clusterFont = 8 + size;
		notifyListener("cluster_font", clusterFont);
	}

	public static void setClusterZoom(int zoom) {
		clusterZoom = zoom;
		notifyListener("cluster_zoom", clusterZoom);
	}


	public static String getServicesFileName(String dbName) {
		// For example, dbName "main" gives "servicesmain.conf".
		return "services" + dbName + ".conf";
	}
	
	public static String apiFileName() {
		// A fixed file name, read by LayerStore.saveLayers for both writing and deleting.
		return "api.txt";
	}
}
