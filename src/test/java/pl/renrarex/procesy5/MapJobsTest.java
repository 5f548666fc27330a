/*
 * Drives the main screen under Robolectric, where no JavaScript runs, and checks the script
 * strings MapFragment records in sentScripts and the replies that come back through its WebView
 * callbacks and bridge. Helpers build a signed-in MainActivity, fire the page's finished callback
 * by hand, and walk the WFS drawer and a layer row's popup menu as a user would. The tests follow
 * WFS and WMS layers onto the map, a filter box picked on a second map screen and then used to
 * zoom, and the order in which held-back scripts and setting changes go out once the page has
 * loaded.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import pl.renrarex.procesy5.dialog.ExtentMapActivity;
import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.filter.WfsFragment;
import pl.renrarex.procesy5.filter.WmsFragment;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.map.MapScriptBuilder;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;

/** The map's jobs: the scripts MapFragment sends to its page (Robolectric runs no JavaScript). */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    /**
     * The rule supplies the server the screens talk to; tests read its wfsUrl() and reach its
     * server object for the WMS address.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** The main screen as the sign-in starts it, with its map page loaded. */
    private MainActivity mainScreen() {
        // These are the extras the sign-in screen passes: the server address and the worker
        // credentials, so the main screen starts signed in.
        final Intent intent = new Intent(App.instance, MainActivity.class).putExtra("URL", standIn.wfsUrl())
                .putExtra("USER", "worker").putExtra("PASS", "secret");
        // setup() takes the activity through create, start and resume, so the map fragment and its
        // WebView exist before the page is marked loaded.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pageLoaded(main);
        return main;
    }

    /**
     * Calls the WebViewClient's onPageFinished directly because no page really loads here; the
     * third test shows that MapFragment sends nothing before this call.
     */
    static void pageLoaded(final Activity activity) {
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "file:///android_asset/");
    }

    private static WebView web(final Activity activity) {
        // On MainActivity the WebView sits in the map fragment's view; on any other activity, such
        // as the extent picker, it is looked up from the window's decor view.
        final View root = activity instanceof MainActivity ? ((MainActivity) activity).getMapFragment().getView()
                : activity.getWindow().getDecorView();
        return root.findViewById(R.id.webview);
    }

    /**
     * True when any recorded script contains part as a substring, so assertions can match a
     * fragment of a longer generated script.
     */
    static boolean sent(final MainActivity main, final String part) {
        for (final String js : main.getMapFragment().sentScripts) {
            if (js.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The rows of a list (the RecyclerView stand-in keeps them in its one child). */
    static ViewGroup rows(final View root, final int listId) {
        return (ViewGroup) ((ViewGroup) root.findViewById(listId)).getChildAt(0);
    }

    /**
     * Opens the WFS drawer, fetches the type list and waits until more than three rows exist, so
     * every index in positions can be present; it then ticks those rows and adds them as layers.
     */
    static void addWfsTypes(final MainActivity main, final int... positions) {
        main.findViewById(R.id.btn_wfs).performClick();
        final View wfs = Waits.fragment(main, WfsFragment.class).getView();
        wfs.findViewById(R.id.btn_fetch).performClick();
        final ViewGroup types = rows(wfs, R.id.list);
        Waits.until(() -> types.getChildCount() > 3);
        for (final int position : positions) {
            types.getChildAt(position).performClick();
        }
        wfs.findViewById(R.id.btn_add).performClick();
    }

    /**
     * Opens the popup of the given layer row and calls the popup's item listener with the chosen
     * item directly. The wait covers the popup being created after the click.
     */
    private static void popupItem(final MainActivity main, final int row, final int itemId) {
        rows(main.findViewById(android.R.id.content), R.id.layer_list).getChildAt(row).findViewById(R.id.popup).performClick();
        Waits.until(() -> ShadowPopupMenu.getLatestPopupMenu() != null);
        final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void layersFromTheDrawersReachTheMapAndProjectedOnesWaitForTheirScripts() {
        final MainActivity main = mainScreen();
        addWfsTypes(main, 0, 2); // Hydrants (EPSG:4326 points), Parcels (EPSG:2180 polygons)
        // Hydrants are in EPSG:4326, so their point goes out through fromLonLat without waiting
        // for any projection script.
        Waits.until(() -> sent(main, "ol.proj.fromLonLat([18.60534,54.34056])"));
        final TimelineModel hydrants = main.layerAdapter.layers.get(0);
        // Feature ids are built as layerId:geometry column:number; for a layer with id 5 this
        // gives 5:the_geom:1, and the same string is the key property.
        final String id = hydrants.layerId + ":the_geom:1";
        assertTrue(sent(main, "{type: 'Feature',id:'" + id + "',properties:{layer_id: " + hydrants.layerId
                + ",gml_type:1,table:'Hydrants',column:'Position',key:'" + id + "',srs:'EPSG:4326'},geometry:{type: 'Point',"
                + "coordinates:ol.proj.fromLonLat([18.60534,54.34056])}}"));
        // The layer is added with the row's fill and stroke colours as array literals and its
        // stroke width cut to an int, so a width of 1.5 is sent as 1.
        assertTrue(sent(main, "var result=p5.EditorApp.layers.addVectorLayer(" + hydrants.layerId + ",obj,{color_fill:"
                + MapScriptBuilder.colorArrayLiteral(hydrants.fillColor) + ",color_stroke:"
                + MapScriptBuilder.colorArrayLiteral(hydrants.strokeColor) + ",stroke:" + (int) hydrants.strokeWidth
                + "},true,0,undefined);return result;})();"));

        // the parcels' transform goes only once the page has loaded proj4 and the EPSG:2180 definition
        Waits.until(() -> sent(main, "var files = ['proj4.js','EPSG_2180.js'];"));
        // This is checked before the bridge callback below, so a transform sent too early would
        // fail the test here.
        assertFalse(sent(main, "'EPSG:2180','EPSG:3857'"));
        ((MapFragment.Bridge) shadowOf(web(main)).getJavascriptInterface("Android")).scriptsLoaded("proj4.js,EPSG_2180.js");
        // The bridge call stands in for the page's answer; its comma-separated names match the
        // files requested, after which the parcel coordinates go out through ol.proj.transform to
        // EPSG:3857.
        Waits.until(() -> sent(main, "ol.proj.transform([475623.3,721926.25],'EPSG:2180','EPSG:3857')"));

        main.findViewById(R.id.btn_wms).performClick();
        final View wms = Waits.fragment(main, WmsFragment.class).getView();
        final ViewGroup tabs = wms.findViewById(R.id.tabs);
        // Tab 1 holds the service list. Its fetch button is used once enabled, and picking the
        // first service prepares the layer list on tab 0.
        tabs.getChildAt(1).performClick();
        Waits.until(() -> wms.findViewById(R.id.btn_fetch_wms_services).isEnabled());
        wms.findViewById(R.id.btn_fetch_wms_services).performClick();
        final ViewGroup services = rows(wms, R.id.services_list);
        Waits.until(() -> services.getChildCount() > 0);
        services.getChildAt(0).performClick();
        tabs.getChildAt(0).performClick();
        wms.findViewById(R.id.btn_fetch_wms_layers).performClick();
        final ViewGroup layers = rows(wms, R.id.layers_list);
        // More than one layer row must exist before the first one is ticked and added.
        Waits.until(() -> layers.getChildCount() > 1);
        layers.getChildAt(0).performClick(); // ortho, served in EPSG:3857
        wms.findViewById(R.id.btn_add).performClick();
        // The WMS add script starts with the server's WMS address, then carries the layer name,
        // its SRS, a box in that SRS and a box in degrees.
        Waits.until(() -> sent(main, "p5.EditorApp.layers.addWMSLayer('" + standIn.server.wmsUrl() + "',"));
        assertTrue(sent(main, ",'ortho','EPSG:3857',[2053844.61,7223364.3,2087240.45,7250103.98],[18.45,54.28,18.75,54.42],true,"));
    }

    @Test
    public void filterMapButtonPicksABoxThatExtentZoomsTo() throws Exception {
        final MainActivity main = mainScreen();
        addWfsTypes(main, 0);
        // The wait also covers the layer's columns being loaded before the filter dialog is opened
        // on this row.
        Waits.until(() -> main.layerAdapter.layers.size() == 1 && main.layerAdapter.layers.get(0).columns != null);
        popupItem(main, 0, R.id.menu_filter);
        final FilterDialog filter = Waits.fragment(main, FilterDialog.class);
        Waits.until(() -> filter.getDialog() != null);
        // The map button first asks the page for its view; the reply arrives through the
        // evaluateJavascript callback.
        filter.getDialog().findViewById(R.id.btn_map).performClick();

        // the map answers its viewport; the picker opens there
        assertEquals("(function(){return p5.EditorApp.getViewParams();})();", shadowOf(web(main)).getLastEvaluatedJavascript());
        // The reply is fed by hand: its zoom, lon and lat become the float extra zoom and the
        // double extras lon and lat of the picker's intent.
        shadowOf(web(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"zoom\":12.5,\"lon\":18.6,\"lat\":54.35}");
        final ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExtentMapActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(12.5f, opened.intent.getFloatExtra("zoom", 0), 0);
        assertEquals(18.6, opened.intent.getDoubleExtra("lon", 0), 0);
        assertEquals(54.35, opened.intent.getDoubleExtra("lat", 0), 0);

        // The picker is built from the very intent the main screen started, so it receives those
        // extras.
        final ExtentMapActivity picker = Robolectric.buildActivity(ExtentMapActivity.class, opened.intent).setup().get();
        // The picker loads its page from data with a base URL; once the finished callback fires,
        // it evaluates setMapView with the view it was given.
        Waits.until(() -> shadowOf(web(picker)).getLastLoadDataWithBaseURL() != null);
        pageLoaded(picker);
        Waits.until(() -> "setMapView(12.5,18.6,54.35);".equals(shadowOf(web(picker)).getLastEvaluatedJavascript()));
        final Object bridge = shadowOf(web(picker)).getJavascriptInterface("Android");
        // evtBBOX is reached by reflection on the bridge object, as the page's script would call
        // it, with a box ordered minLon, minLat, maxLon, maxLat.
        final Method evtBBOX = bridge.getClass().getMethod("evtBBOX", double[].class);
        evtBBOX.setAccessible(true);
        evtBBOX.invoke(bridge, (Object) new double[]{18.6, 54.33, 18.7, 54.37});
        Waits.until(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not return activity results by itself, so the picker's result intent is
        // handed to the main screen, which writes the box into the dialog's path field in
        // Arrays.toString form.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("[18.6, 54.33, 18.7, 54.37]", ((TextView) filter.getDialog().findViewById(R.id.path)).getText().toString());
        ((AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the filter stores the same box as the layer's bounds.
        final TimelineModel hydrants = main.layerAdapter.layers.get(0);
        Waits.until(() -> hydrants.bounds != null);
        assertTrue(Arrays.equals(new double[]{18.6, 54.33, 18.7, 54.37}, hydrants.bounds.coords));

        // Extent of the row centres the map on the box
        popupItem(main, 0, R.id.menu_extent);
        final ArrayList<String> scripts = main.getMapFragment().sentScripts;
        // Strips the last script down to the setMapView arguments zoom, lon and lat. Lon must be
        // the exact midpoint (18.6 + 18.7) / 2 = 18.65, and lat is compared with (54.33 + 54.37) /
        // 2 = 54.35 within 1e-3.
        final String[] view = scripts.get(scripts.size() - 1).replaceAll("p5\\.EditorApp\\.setMapView\\((.*)\\);", "$1").split(",");
        assertEquals(18.65, Double.parseDouble(view[1]), 1e-9);
        assertEquals(54.35, Double.parseDouble(view[2]), 1e-3);
    }

    @Test
    public void mapScriptsWaitForThePageAndFollowTheSettingsAndTheSavedView() {
        final Intent intent = new Intent(App.instance, MainActivity.class).putExtra("URL", standIn.wfsUrl());
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity main = controller.get();
        final MapFragment map = main.getMapFragment();
        final LayerGroup group = new LayerGroup(LayerNode.nextId(), "Group", null);
        // addLayer and removeFeatures are called before the page has loaded, so both must be held
        // back instead of sent.
        map.addLayer(group, 2, -1);
        final ArrayList<String> keys = new ArrayList<>(Arrays.asList("7:the_geom:1", "7:the_geom:2"));
        map.removeFeatures(7, keys);
        assertTrue(map.sentScripts.isEmpty());

        // The saved view is set before the page loads and is the first script sent once it does.
        AppSettings.setMapView(14f, 18.5, 54.4);
        pageLoaded(main);
        AppSettings.setHits(6);
        AppSettings.setClusterDist(3);
        AppSettings.setMapVector(true);
        // Expected order: the saved view, then the current settings, then the held-back layer and
        // feature scripts in call order, then one script per later setting change. A hit tolerance
        // of 6 is sent as 6, a cluster step of 3 as 15, and vector mode true as
        // setUseBitmapType(false).
        assertEquals(Arrays.asList("p5.EditorApp.setMapView(14.0,18.5,54.4);", "p5.EditorApp.select.setHitTolerance(0);",
                "p5.EditorApp.layers.setDefaultClusterDist(10);", "p5.EditorApp.layers.setDefaultClusterFontSize(10);",
                "p5.EditorApp.layers.setClusterZoomThreshold(0);", "p5.EditorApp.layers.setUseBitmapType(true);",
                "p5.EditorApp.layers.addGroupLayer(" + group.layerId + ",true,2);",
                "p5.EditorApp.cmdRemoveFeatures(7,['7:the_geom:1','7:the_geom:2']);",
                "p5.EditorApp.select.setHitTolerance(6);", "p5.EditorApp.layers.setDefaultClusterDist(15);",
                "p5.EditorApp.layers.setUseBitmapType(false);"), map.sentScripts);

        // leaving the screen keeps the map's view for the next start
        controller.pause();
        // Pausing asks the page for its view; the reply fed here is written to AppSettings for the
        // next start.
        shadowOf(web(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"zoom\":9.25,\"lon\":18.1,\"lat\":54.2}");
        assertEquals(9.25f, AppSettings.mapZoom, 0);
        assertEquals(18.1, AppSettings.mapLon, 0);
        assertEquals(54.2, AppSettings.mapLat, 0);
    }
}
