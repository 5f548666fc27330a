package pl.renrarex.procesy5;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.map.MapScriptBuilder;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.AssetReader;

/**
 * The main screen's map: the asset page map.html in a WebView, driven by the scripts
 * MapScriptBuilder writes for p5.EditorApp. Scripts sent before the page has loaded wait in a
 * queue. Features in an SRS other than EPSG:4326 wait until the page has loaded proj4 and the
 * script defining that SRS (EPSG_2180.js for EPSG:2180).
 */
public final class MapFragment extends Fragment {

    public interface ExtentCallback {
        void onExtent(float zoom, double lon, double lat);
    }

    interface ViewportCallback {
        void onViewport(String params);
    }

    interface Condition {
        boolean check();
    }

    interface Callback {
        void call();
    }

    /** Script files the page reported loaded; conditions waiting for some of them. */
    static class SelectionSet {
        final HashSet<String> items = new HashSet<>();
        final ArrayList<Condition> waiting = new ArrayList<>();

        /** Runs cb now if every name is in items, else once they all are. */
        Condition whenAll(final HashSet<String> names, final Callback cb) {
            final Condition condition = new AllItems(this, names, cb);
            if (!condition.check()) {
                waiting.add(condition);
            }
            return condition;
        }

        void addItems(final Collection<String> names) {
            items.addAll(names);
            for (final Iterator<Condition> it = waiting.iterator(); it.hasNext(); ) {
                if (it.next().check()) {
                    it.remove();
                }
            }
        }

        /**
         * Passes only if every name is in the selection's items, and the callback runs only then.
         * An empty names set passes at once.
         */
        static final class AllItems implements MapFragment.Condition {
            final MapFragment.SelectionSet selection;
            final HashSet names;
            final MapFragment.Callback callback;

            AllItems(MapFragment.SelectionSet selection, HashSet names, MapFragment.Callback callback) {
                this.selection = selection;
                this.names = names;
                this.callback = callback;
            }

            @Override
            public final boolean check() {
                HashSet set = this.selection.items;
                Iterator it = this.names.iterator();
                while (it.hasNext()) {
                    if (!set.contains(it.next())) {
                        return false;
                    }
                }
                this.callback.call();
                return true;
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("[^\\[\\]\"',\\s]+");

    /** Every script handed to the page, in the order it was evaluated. */
    final ArrayList<String> sentScripts = new ArrayList<>();
    final SelectionSet selection = new SelectionSet();
    /** Script files already asked of the page. */
    private final HashSet<String> requested = new HashSet<>();
    private final ArrayList<String> queuedScripts = new ArrayList<>();
    private final ArrayList<ValueCallback<String>> queuedCallbacks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    boolean pageLoaded;
    /** Layer and fit flag of the records showRecords is writing (read by appendFeatures). */
    private int recordsLayerId;
    private boolean recordsFit;

    public MapFragment() {
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_map, container, false);
        webView = (WebView) root.findViewById(R.id.webview);
        pageLoaded = false;
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.addJavascriptInterface(new Bridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                pageFinished();
            }
        });
        final String html = AssetReader.readAsset("map.html")
                .replace("{{ol_css}}", "ol_4.5.0.css").replace("{{ol_js}}", "ol_4.5.0.js");
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the view for the next start; a page that has not answered leaves the saved one.
        if (pageLoaded) {
            requestViewport(new ViewportCallback() {
                @Override
                public void onViewport(final String params) {
                    if (params != null && params.startsWith("{")) {
                        new ViewportReader(MapFragment.this, new ExtentCallback() {
                            @Override
                            public void onExtent(final float zoom, final double lon, final double lat) {
                                AppSettings.setMapView(zoom, lon, lat);
                            }
                        }).onViewport(params);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        webView = null;
        pageLoaded = false;
        super.onDestroyView();
    }

    /** The page has loaded: the saved view and the map settings go first, then the queue. */
    void pageFinished() {
        if (pageLoaded || webView == null) {
            return;
        }
        pageLoaded = true;
        evaluate(MapScriptBuilder.mapViewCall(AppSettings.mapZoom, AppSettings.mapLon, AppSettings.mapLat), null);
        evaluate(MapScriptBuilder.hitToleranceCall(AppSettings.hits), null);
        evaluate(MapScriptBuilder.defaultClusterDistCall(AppSettings.clusterDist), null);
        evaluate(MapScriptBuilder.defaultClusterFontSizeCall(AppSettings.clusterFont), null);
        evaluate(MapScriptBuilder.clusterZoomThresholdCall(AppSettings.clusterZoom), null);
        evaluate(MapScriptBuilder.bitmapTypeCall(!AppSettings.mapVector), null);
        final ArrayList<String> scripts = new ArrayList<>(queuedScripts);
        final ArrayList<ValueCallback<String>> callbacks = new ArrayList<>(queuedCallbacks);
        queuedScripts.clear();
        queuedCallbacks.clear();
        for (int i = 0; i < scripts.size(); i++) {
            evaluate(scripts.get(i), callbacks.get(i));
        }
    }

    void runScript(final String js) {
        evaluate(js, null);
    }

    /** Evaluates on the UI thread, or queues the script until the page has loaded. */
    private void evaluate(final String js, final ValueCallback<String> callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    evaluate(js, callback);
                }
            });
        } else if (webView == null || !pageLoaded) {
            queuedScripts.add(js);
            queuedCallbacks.add(callback);
        } else {
            sentScripts.add(js);
            webView.evaluateJavascript(js, callback);
        }
    }

    /**
     * Runs the script once the page has the projection scripts for srsNames: proj4.js and one
     * file per SRS, named after it (EPSG:2180 -> EPSG_2180.js). Each file is asked for once.
     */
    private void runWhenLoaded(final HashSet<String> srsNames, final String script) {
        if (srsNames.isEmpty()) {
            runScript(script);
            return;
        }
        final LinkedHashSet<String> files = new LinkedHashSet<>();
        files.add("proj4.js");
        for (final String srs : srsNames) {
            files.add(srs.replace(':', '_') + ".js");
        }
        final LinkedHashSet<String> missing = new LinkedHashSet<>(files);
        missing.removeAll(requested);
        if (!missing.isEmpty()) {
            requested.addAll(missing);
            runScript(MapScriptBuilder.loadScriptsCall(missing));
        }
        selection.whenAll(files, new Callback() {
            @Override
            public void call() {
                runScript(script);
            }
        });
    }

    /**
     * Sends a tree node to the map; a node sent again replaces its layer there (a group keeps its
     * layers). order is the layer's z-index (higher draws on top), parentId its group's layer id
     * or -1. Vector layers take no order or group on the page, so a TimelineModel is drawn only
     * while it and all its groups are visible.
     */
    void addLayer(final LayerNode node, final int order, final int parentId) {
        final StringBuilder sb = new StringBuilder(1024);
        final HashSet<String> srsNames = new HashSet<>();
        if (node instanceof LayerGroup) {
            new GroupLayerWriter(this, node.layerId, node.visible, order, parentId).writeTo(sb);
        } else if (node instanceof WmsLayer) {
            final WmsLayer layer = (WmsLayer) node;
            final String crs = layer.selectedSrsName;
            if (crs != null && !crs.equals("EPSG:3857") && !crs.equals("EPSG:4326") && !crs.equals("CRS:84")) {
                srsNames.add(crs);
            }
            new WmsLayerWriter(this, layer, crs, layer.selectedSrs, order, parentId).writeTo(sb);
        } else if (node instanceof TimelineModel) {
            final TimelineModel layer = (TimelineModel) node;
            boolean visible = layer.visible;
            for (LayerGroup group = layer.parent; group != null; group = group.parent) {
                visible &= group.visible;
            }
            MapScriptBuilder.appendIifeWithReturn(sb, "result", new VectorLayerWriter(this, srsNames,
                    layer.layerId, layer.getAllCells(), visible, 0, -1, layer.fillColor, layer.strokeColor,
                    (int) layer.strokeWidth, false));
        } else {
            return;
        }
        runWhenLoaded(srsNames, sb.toString());
    }

    void removeFeatures(final int layerId, final ArrayList<String> keys) {
        final StringBuilder sb = new StringBuilder(256);
        new RemoveFeaturesWriter(this, layerId, keys).writeTo(sb);
        runScript(sb.toString());
    }

    void setFeaturesStyle(final int layerId, final int fill, final int stroke, final int width) {
        final StringBuilder sb = new StringBuilder(128);
        new FeaturesStyleWriter(this, layerId, fill, stroke, width).writeTo(sb);
        runScript(sb.toString());
    }

    /** Removes every layer from the page, and drops layers still waiting for their scripts. */
    void clearLayers() {
        selection.waiting.clear();
        final StringBuilder sb = new StringBuilder(32);
        new ClearLayersWriter(this).writeTo(sb);
        runScript(sb.toString());
    }

    /**
     * Writes the records into the layer's features on the page (replacing those with the same
     * ids); with fit the map then shows them.
     */
    void showRecords(final int layerId, final ArrayList<Feature> records, final boolean fit) {
        final StringBuilder sb = new StringBuilder(1024);
        final HashSet<String> srsNames = new HashSet<>();
        recordsLayerId = layerId;
        recordsFit = fit;
        MapScriptBuilder.appendIifeBody(sb, new RecordsWriter(this, srsNames, records));
        runWhenLoaded(srsNames, sb.toString());
    }

    static void appendFeatures(final MapFragment fragment, final StringBuilder sb, final HashSet srsSet, final ArrayList features) {
        MapScriptBuilder.appendFeatureCollection(sb, srsSet, fragment.recordsLayerId, "obj", features);
        sb.append("p5.EditorApp.layers.addFeatures(").append(fragment.recordsLayerId).append(",obj,")
                .append(fragment.recordsFit ? "true" : "false").append(");");
    }

    /**
     * Puts a feature into editing on the page: its vertices drag, or where the layer has none of
     * that id, the user draws one of the kind (Point, LineString or Polygon). The page hands each
     * change back as GML in srs, once it has the projection scripts for srs.
     */
    void editGeometry(final int layerId, final String id, final String kind, final String srs) {
        final HashSet<String> srsNames = new HashSet<>();
        if (!srs.equals("EPSG:4326") && !srs.equals("EPSG:3857")) {
            srsNames.add(srs);
        }
        runWhenLoaded(srsNames, "p5.EditorApp.layers.editGeom(" + layerId + ",'" + id + "','" + kind + "','" + srs + "');");
    }

    /** Hands the map's current zoom and centre (lon/lat) to cb. */
    public void requestExtent(final ExtentCallback cb) {
        requestViewport(new ViewportReader(this, cb));
    }

    private void requestViewport(final ViewportCallback cb) {
        final StringBuilder sb = new StringBuilder(64);
        MapScriptBuilder.appendReturnExpression(sb, new ViewParamsWriter(this));
        evaluate(sb.toString(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(final String value) {
                cb.onViewport(value);
            }
        });
    }

    /** Centres the map on a lon/lat box (minX, minY, maxX, maxY) at the zoom that shows it whole. */
    void zoomTo(final Bounds bounds) {
        final double[] c = bounds == null ? null : bounds.coords;
        if (c == null || c.length < 4) {
            return;
        }
        final float density = getResources().getDisplayMetrics().density;
        final double width = webView == null || webView.getWidth() == 0 ? 256 : webView.getWidth() / density;
        final double height = webView == null || webView.getHeight() == 0 ? 256 : webView.getHeight() / density;
        // Web Mercator: the world is 256 * 2^zoom pixels wide and 2 pi high in mercator units.
        final double y1 = mercatorY(c[1]);
        final double y2 = mercatorY(c[3]);
        final double zoom = Math.log(Math.min(width * 360 / Math.abs(c[2] - c[0]),
                height * 2 * Math.PI / Math.abs(y2 - y1)) / 256) / Math.log(2);
        final double lat = Math.toDegrees(Math.atan(Math.sinh((y1 + y2) / 2)));
        runScript(MapScriptBuilder.mapViewCall((float) Math.max(0, Math.min(18, zoom)), (c[0] + c[2]) / 2, lat));
    }

    private static double mercatorY(final double lat) {
        final double rad = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    /** The fragment's one tab is the map: index 0 shows it, any other hides it. */
    void selectTab(final int index) {
        if (webView != null) {
            webView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** AppSettings.listener's work for the map: the values come as AppSettings keeps them. */
    void onSettingChanged(final String key, final Object value) {
        switch (key) {
        case "hit":
            runScript(MapScriptBuilder.hitToleranceCall((Integer) value));
            break;
        case "cluster_dist":
            runScript(MapScriptBuilder.defaultClusterDistCall((Integer) value));
            break;
        case "cluster_font":
            runScript(MapScriptBuilder.defaultClusterFontSizeCall((Integer) value));
            break;
        case "cluster_zoom":
            runScript(MapScriptBuilder.clusterZoomThresholdCall((Integer) value));
            break;
        case "map_vector":
            // map_vector on draws vector layers as vectors, off as bitmaps.
            runScript(MapScriptBuilder.bitmapTypeCall(!(Boolean) value));
            break;
        default:
            break;
        }
    }

    /** The page's Android object. */
    @Keep
    final class Bridge {
        /** files: the names the page loaded, as a list in whatever text form the WebView gives. */
        @JavascriptInterface
        public void scriptsLoaded(final String files) {
            final ArrayList<String> names = new ArrayList<>();
            final Matcher m = NAME.matcher(String.valueOf(files));
            while (m.find()) {
                names.add(m.group());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    selection.addItems(names);
                }
            });
        }

        /** The user changed a feature's geometry: id is the feature's, gml its markup in the cell's SRS. */
        @JavascriptInterface
        public void geometryEdited(final String id, final String gml) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).onGeometryEdited(id, gml);
                    }
                }
            });
        }
    }

    /**
     * Layer fields are read from the WmsLayer when writeTo runs, not when the writer is built.
     */
    static final class WmsLayerWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final WmsLayer layer;
        final String srsName;
        final BoundingBox bbox;
        final int order;
        final int parentId;

        WmsLayerWriter(MapFragment mapFragment, WmsLayer layer, String srsName, BoundingBox bbox, int order, int parentId) {
            this.fragment = mapFragment;
            this.layer = layer;
            this.srsName = srsName;
            this.bbox = bbox;
            this.order = order;
            this.parentId = parentId;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            // A null bbox is sent as the extent 0,0,0,0 instead of being left out.
            MapScriptBuilder.appendWmsLayer(sb, this.layer.url, this.layer.layerId, this.layer.title, this.srsName, this.bbox == null ? 0.0d : this.bbox.minX, this.bbox == null ? 0.0d : this.bbox.minY, this.bbox == null ? 0.0d : this.bbox.maxX, this.bbox == null ? 0.0d : this.bbox.maxY, this.layer.geographicBounds, this.layer.visible, this.order, this.parentId);
        }
    }

    /**
     * Script that removes every layer from the map.
     */
    static final class ClearLayersWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;

        ClearLayersWriter(MapFragment mapFragment) {
            this.fragment = mapFragment;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            sb.append("p5.EditorApp.cmdClearLayers();");
        }
    }

    /**
     * Writes, for example, layerId 3 and ids [a,b] as p5.EditorApp.cmdRemoveFeatures(3,['a','b']); and
     * an empty list as []. Ids are inserted verbatim between single quotes.
     */
    static final class RemoveFeaturesWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final int layerId;
        final ArrayList ids;

        RemoveFeaturesWriter(MapFragment mapFragment, int layerId, ArrayList ids) {
            this.fragment = mapFragment;
            this.layerId = layerId;
            this.ids = ids;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            sb.append("p5.EditorApp.cmdRemoveFeatures(");
            sb.append(this.layerId).append(",[");
            int size = this.ids.size();
            int i = 0;
            while (i < size) {
                sb.append('\'');
                sb.append((String) this.ids.get(i));
                sb.append('\'');
                i++;
                if (i < size) {
                    sb.append(',');
                }
            }
            sb.append("]);");
        }
    }

    /**
     * Writes p5.EditorApp.cmdSetFeaturesStyle(layer,fill,stroke,width);. Both colors go through
     * MapScriptBuilder.colorArrayLiteral, and the width is written as a plain integer.
     */
    static final class FeaturesStyleWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final int layerId;
        final int fillColor;
        final int strokeColor;
        final int strokeWidth;

        FeaturesStyleWriter(MapFragment mapFragment, int layerId, int fillColor, int strokeColor, int strokeWidth) {
            this.fragment = mapFragment;
            this.layerId = layerId;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            sb.append("p5.EditorApp.cmdSetFeaturesStyle(").append(this.layerId).append(",")
                    .append(MapScriptBuilder.colorArrayLiteral(this.fillColor)).append(",")
                    .append(MapScriptBuilder.colorArrayLiteral(this.strokeColor)).append(",")
                    .append(this.strokeWidth).append(");");
        }
    }

    /**
     * Script that asks the map for its current view parameters.
     */
    static final class ViewParamsWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;

        ViewParamsWriter(MapFragment mapFragment) {
            this.fragment = mapFragment;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            sb.append("p5.EditorApp.getViewParams();");
        }
    }

    /**
     * Reads zoom, lon and lat from the JSON. On bad input the values read so far are kept, the rest
     * stay 0, and the callback still runs.
     */
    static final class ViewportReader implements MapFragment.ViewportCallback {
        final MapFragment fragment;
        final MapFragment.ExtentCallback extentCallback;

        ViewportReader(MapFragment mapFragment, MapFragment.ExtentCallback extentCallback) {
            this.fragment = mapFragment;
            this.extentCallback = extentCallback;
        }

        @Override
        public final void onViewport(String params) {
            float zoom = 0.0f;
            double lon = 0.0;
            double lat = 0.0;
            try {
                JSONObject data = new JSONObject(params);
                zoom = (float) data.getDouble("zoom");
                lon = data.getDouble("lon");
                lat = data.getDouble("lat");
            } catch (JSONException e) {
            }
            this.extentCallback.onExtent(zoom, lon, lat);
        }
    }

    /**
     * Delegates to appendFeatures. The set and list are used as they are when writeTo runs, not when
     * the writer was built.
     */
    static final class RecordsWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final HashSet srsNames;
        final ArrayList features;

        RecordsWriter(MapFragment mapFragment, HashSet srsNames, ArrayList features) {
            this.fragment = mapFragment;
            this.srsNames = srsNames;
            this.features = features;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            MapFragment.appendFeatures(this.fragment, sb, this.srsNames, this.features);
        }
    }

    /**
     * Group-layer script writer. Passes the visibility, order and parent id to
     * MapScriptBuilder.appendGroupLayer.
     */
    static final class GroupLayerWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final int layerId;
        final boolean visible;
        final int order;
        final int parentId;

        GroupLayerWriter(MapFragment mapFragment, int layerId, boolean visible, int order, int parentId) {
            this.fragment = mapFragment;
            this.layerId = layerId;
            this.visible = visible;
            this.order = order;
            this.parentId = parentId;
        }

        @Override
        public final void writeTo(StringBuilder sb) {
            MapScriptBuilder.appendGroupLayer(sb, this.layerId, this.visible, this.order, this.parentId);
        }
    }

    static final class VectorLayerWriter implements MapScriptBuilder.ScriptWriter {
        final MapFragment fragment;
        final HashSet srsNames;
        final int layerId;
        final Collection features;
        final boolean visible;
        final int minZoom;
        final int maxZoom;
        final int fillColor;
        final int strokeColor;
        final int strokeWidth;
        final boolean timeLayer;

        VectorLayerWriter(MapFragment mapFragment, HashSet srsNames, int layerId, Collection features, boolean visible, int minZoom, int maxZoom, int fillColor, int strokeColor, int strokeWidth, boolean timeLayer) {
            this.fragment = mapFragment;
            this.srsNames = srsNames;
            this.layerId = layerId;
            this.features = features;
            this.visible = visible;
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.timeLayer = timeLayer;
        }

        /**
         * Order matters: the feature collection is first written into the script variable obj, then
         * appendVectorLayer reads obj and its value is assigned to result. Renaming obj means changing
         * both calls.
         */
        @Override
        public final void writeTo(StringBuilder sb) {
            MapScriptBuilder.appendFeatureCollection(sb, this.srsNames, this.layerId, "obj", this.features);
            sb.append("var result=");
            MapScriptBuilder.appendVectorLayer(sb, "obj", this.layerId, this.visible, this.minZoom, this.maxZoom, this.fillColor, this.strokeColor, this.strokeWidth, this.timeLayer);
        }
    }
}
