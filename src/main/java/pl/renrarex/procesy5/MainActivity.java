/*
 * The app's working screen for one signed-in server. The layer tree adapter is the model that
 * everything else mirrors. After any change, the tree's nodes are pushed to the MapFragment in
 * tree order, and a table fragment replaces the map when a layer's records are opened. Dialog and
 * picker callbacks change a TimelineModel and then call reloadLayer. That leads to loadLayer,
 * which resolves a missing type definition or column layout before fetchFeatures. fetchFeatures
 * merges rows and sends the layer back to the map. The statics current and servers let static
 * helpers such as saveState reach the live session. onCreate must store density before
 * super.onCreate, and a sign-in saves the old tree before server changes, because file names
 * derive from server.key.
 */
package pl.renrarex.procesy5;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.cache.FeatureCache;
import pl.renrarex.procesy5.cache.TypeCache;
import pl.renrarex.procesy5.cache2.EntryPruner;
import pl.renrarex.procesy5.cache2.LookupCache;
import pl.renrarex.procesy5.cache2.ResourceRegistry;
import pl.renrarex.procesy5.cache2.SortCache;
import pl.renrarex.procesy5.dialog.ColumnsDialog;
import pl.renrarex.procesy5.dialog.FileBrowserDialog;
import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.dialog.FormDialog;
import pl.renrarex.procesy5.dialog.OptionDialog;
import pl.renrarex.procesy5.dialog.RowCountDialog;
import pl.renrarex.procesy5.dialog.SignInDialog;
import pl.renrarex.procesy5.dialog.SortDialog;
import pl.renrarex.procesy5.dialog.StyleDialog;
import pl.renrarex.procesy5.dialog.TasksDialog;
import pl.renrarex.procesy5.dialog.UrlDialog;
import pl.renrarex.procesy5.dialog.WfsLayerDialog;
import pl.renrarex.procesy5.dialog.WorkerDialog;
import pl.renrarex.procesy5.filter.WfsFragment;
import pl.renrarex.procesy5.filter.WmsFragment;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.layer.wms.LayerData;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.layers.FeatureLoader;
import pl.renrarex.procesy5.layers.LayerCache;
import pl.renrarex.procesy5.layers.WfsTransaction;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.PagedResults;
import pl.renrarex.procesy5.model.Selection;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TableStructBuilder;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.model.ViewManager;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.LayersIo;
import pl.renrarex.procesy5.tablexml.LayerReader;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.view.WfsStripesView;
import pl.renrarex.procesy5.view.WmsStripesView;
import pl.renrarex.procesy5.worker.WorkerGpsLog;

/**
 * Main screen: the layer tree with its stripes, the map, the feature table and the pickers in the
 * left drawer. Started by SignInActivity with the session extras URL, USER, PASS, TOKEN, SSL,
 * wrk_status and wrk_desc.
 */
public final class MainActivity extends BaseActivity implements LayerListAdapter.SelectionListener,
        WfsFragment.WfsFragmentListener, WmsFragment.OnWmsFragmentListener, UrlDialog.IUrlDialogListener,
        ColumnsDialog.ColumnsDialogListener, FilterDialog.FilterDialogListener,
        RowCountDialog.RowCountDialogListener, SortDialog.SortDialogListener, FormDialog.FormDialogListener,
        OptionDialog.OptionDialogListener, WfsLayerDialog.IWfsLayerListener,
        FileBrowserDialog.FileBrowserDialogListener, SignInDialog.SignInDialogListener,
        StyleDialog.StyleDialogListener, WorkerDialog.WorkerDialogListener {

    /** Display density; set first in onCreate, before the adapter and the table classes load. */
    public static float density = 1f;

    /**
     * Ids of the options items added in code. onOptionsItemSelected switches on them next to
     * R.id.menu_show_map.
     */
    private static final int MENU_TASKS = 1;
    private static final int MENU_WORKER = 2;
    private static final int MENU_STYLE = 3;
    /**
     * Request codes handed to FileBrowserDialog and returned to onFileSelected, which reads a
     * layers file for FILE_READ and writes one for any other code.
     */
    private static final int FILE_READ = 1;
    private static final int FILE_SAVE = 2;

    /** The session's servers, read by CloseGuardService when the task is removed. */
    private static ServerSettings[] servers = new ServerSettings[0];
    /**
     * The live instance used by the static saveState. onDestroy clears it only while it still
     * points to itself, so a newer instance created before the old one is destroyed keeps its
     * place.
     */
    private static MainActivity current;

    /**
     * Connection of the current session, replaced as a whole on sign-in. Its key selects the
     * session's layers file and scopes every cache lookup and store in this class.
     */
    public ServerSettings server;
    public LayerListAdapter layerAdapter;
    public LayerCache services;
    public WfsTransaction transaction;
    WfsStripesView wfsStripes;
    WmsStripesView wmsStripes;
    DrawerLayout drawerLayout;
    final LayerSelection selection = new LayerSelection();

    /**
     * Kept apart from server so it can be passed to WorkerDialog, and replaced together with
     * server on sign-in.
     */
    private String password;
    /**
     * Last worker status logged, taken first from the start intent and then from the worker
     * dialog. A dialog result is logged only when it differs from the value passed in as old.
     */
    private String workStatus;
    private LocationTracker tracker;
    private WorkerGpsLog workerLog;
    private View panel;
    private View boundsButton;
    private MenuItem tasksItem;
    /**
     * Told of each sign-in. Callers iterate a copy, so a listener may unregister while it is being
     * notified.
     */
    private final ArrayList<OnSourceChangedListener> sourceListeners = new ArrayList<>(2);
    /**
     * Actions that Back runs while the map is showing, such as ending a geometry edit and
     * returning to the record.
     */
    private final ArrayList<PendingAction> pendingActions = new ArrayList<>(1);
    /** Column layouts of layers read from a file, applied when their types arrive. */
    private final HashMap<TimelineModel, SortMap> columnMaps = new HashMap<>();

    /**
     * Called with the new server after sign-in, before the old session's nodes are removed and the
     * new session's layers file is read.
     */
    public interface OnSourceChangedListener {
        void onSourceChanged(ServerSettings source);
    }

    /**
     * onActionDone runs when Back is pressed with the map showing and nothing else to close.
     * activityAttached gives the action a new activity to work on.
     */
    interface PendingAction {
        void onActionDone();

        void activityAttached(MainActivity activity);
    }

    /**
     * Visitor for walk. walk ignores the returned value, so the callbacks here use it only for
     * side effects and return false.
     */
    interface LayerFilter {
        boolean accept(LayerNode node);
    }

    /** The tree's nodes and the selected ones; nothing selected means all. */
    final class LayerSelection {
        ArrayList<LayerNode> allItems = new ArrayList<>();
        ArrayList<LayerNode> selectedItems = new ArrayList<>();

        /**
         * An empty selection makes the remove dialog act on every root node instead of on the
         * chosen ones.
         */
        boolean isAll() {
            return selectedItems.isEmpty();
        }
    }

    static ServerSettings[] getServers() {
        return servers;
    }

    /** Writes the layer tree of the current session to the app's own file. */
    static void saveState() {
        // Skipped while LayersIo is busy, so an autosave never starts over a read or write in
        // progress. Mode 1 writes the file named from the server key, the same name readLayers(1,
        // ...) looks for at start and after sign-in.
        final MainActivity activity = current;
        if (activity != null && activity.server != null && !LayersIo.isBusy()) {
            final LayerListAdapter adapter = activity.layerAdapter;
            LayersIo.saveLayers(1, AppSettings.getLayersFileName(activity.server.key), adapter.rootItems,
                    adapter.currentMap, adapter.rowStates, null);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Stored before super.onCreate, so any code that reads MainActivity.density during setup
        // sees the real screen density rather than the default 1.
        density = getResources().getDisplayMetrics().density;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        current = this;

        final Intent intent = getIntent();
        final String url = intent.getStringExtra("URL");
        final String user = intent.getStringExtra("USER");
        password = intent.getStringExtra("PASS");
        // Missing extras become empty strings, so ServerSettings gets no null URL, user or
        // password, and SSL falls back to mode 0.
        server = new ServerSettings(url == null ? "" : url, user == null ? "" : user,
                password == null ? "" : password, intent.getIntExtra("SSL", 0));
        // A new one-element array is assigned instead of editing the old one, so a reader that
        // still holds the previous array is not affected.
        servers = new ServerSettings[]{server};

        tracker = new LocationTracker(this);
        workerLog = new WorkerGpsLog(this);
        services = new LayerCache(this);
        transaction = new WfsTransaction(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerCloseListener(this));
        // The drawer starts locked closed. openDrawer unlocks it only while a picker is shown, and
        // DrawerCloseListener locks it again, so users reach the drawer only through the panel
        // buttons.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        wfsStripes = (WfsStripesView) findViewById(R.id.wfs_stripes);
        wmsStripes = (WmsStripesView) findViewById(R.id.wms_stripes);
        panel = findViewById(R.id.panel);
        boundsButton = findViewById(R.id.btn_bbox);

        final RecyclerView list = (RecyclerView) findViewById(R.id.layer_list);
        layerAdapter = new LayerListAdapter(this, list, this);
        // Restores with no saved state. The tree is filled later by readLayers, not from the
        // instance state bundle.
        layerAdapter.restoreState(null);
        list.setAdapter(layerAdapter);

        final View.OnClickListener buttons = new ButtonListener(this);
        // One listener serves all of these buttons and dispatches on the clicked view's id.
        for (final int id : new int[]{R.id.btn_wfs, R.id.btn_wms, R.id.btn_layers, R.id.btn_up, R.id.btn_down,
                R.id.btn_remove, R.id.btn_bbox}) {
            findViewById(id).setOnClickListener(buttons);
        }
        findViewById(R.id.btn_panel).setOnClickListener(new PanelToggle(this));

        MapFragment map = getMapFragment();
        // A MapFragment restored by the fragment manager after recreation is found here and
        // reused. A new one is added only when none exists, which avoids stacking a second map.
        if (map == null) {
            map = new MapFragment();
            getFragmentManager().beginTransaction().add(R.id.map_container, map).commit();
        }
        // Settings changes now reach this activity's map. onDestroy clears the listener only when
        // this activity is still the current one.
        AppSettings.listener = new SettingsRelay(this);
        startService(new Intent(this, CloseGuardService.class));
        // On API 23 and later, location permission is requested at start when fine location is
        // missing. requestLocation deals with a refusal on its own.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        workStatus = intent.getStringExtra("wrk_status");
        // Only on a fresh start. After recreation, the worker status from the intent is not logged
        // again and the saved tree is not read a second time over the restored state.
        if (savedInstanceState == null) {
            if (!TextUtils.isEmpty(workStatus)) {
                workerLog.enqueueLog(server, workStatus, intent.getStringExtra("wrk_desc"), false);
            }
            // Mode 1 returns without any message when the session has no saved file yet.
            readLayers(1, AppSettings.getLayersFileName(server.key));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause rewrites the session's file, so the saved tree follows the last state that
        // was on screen.
        saveState();
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
            AppSettings.listener = null;
            // Stops the request counter from calling back into a menu that belongs to a destroyed
            // activity.
            RequestManager.setCountListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, R.id.menu_show_map, 1, R.string.menu_show_map)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        tasksItem = menu.add(Menu.NONE, MENU_TASKS, 5, getString(R.string.action_tasks));
        menu.add(Menu.NONE, MENU_WORKER, 6, R.string.action_worker_status);
        menu.add(Menu.NONE, MENU_STYLE, 7, R.string.title_style);
        // Retitles the tasks item on each change of the pending request count. For example, a
        // count of 3 appends " (3)" to the action_tasks text, and 0 shows the bare text.
        RequestManager.setCountListener(new RequestManager.CountListener() {
            @Override
            public void onCountChanged(final int count) {
                // tasksItem is set only once the menu has been created, so an earlier count change
                // is ignored.
                if (tasksItem != null) {
                    tasksItem.setTitle(getString(R.string.action_tasks) + (count > 0 ? " (" + count + ")" : ""));
                }
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem showMap = menu.findItem(R.id.menu_show_map);
        if (showMap != null) {
            // The show-map entry is offered only while the table container is visible. showMap and
            // showTable call invalidateOptionsMenu so this check runs again.
            showMap.setVisible(findViewById(R.id.table_container).getVisibility() == View.VISIBLE);
        }
        final MenuItem style = menu.findItem(MENU_STYLE);
        if (style != null) {
            // Style applies only to a TimelineModel, so the item is enabled only when
            // getSingleSelected returns one.
            style.setEnabled(layerAdapter.getSingleSelected() instanceof TimelineModel);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_show_map:
                showMap();
                return true;
            case MENU_TASKS:
                TasksDialog.showTasks(getFragmentManager());
                return true;
            case MENU_WORKER:
                // The current status goes in as the old value and request code 1 comes back in
                // onWorkerDialogResult, which logs only a real change.
                WorkerDialog.newInstance(1, workStatus, "", server.host, server.user, server.key, password,
                        server.sslMode).show(getFragmentManager(), null);
                return true;
            case MENU_STYLE:
                final LayerNode node = layerAdapter.getSingleSelected();
                // Checked again because the selection can change between menu preparation and the
                // click.
                if (node instanceof TimelineModel) {
                    StyleDialog.newInstance(((TimelineModel) node).getStyle()).show(getFragmentManager(), null);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is used up in this order: an open drawer closes, then a shown table gives way to
        // the map, then pending actions run. Only when none of these applies does the default Back
        // handling run.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (findViewById(R.id.table_container).getVisibility() == View.VISIBLE) {
            showMap();
        } else if (!pendingActions.isEmpty()) {
            // leaving the map after "show on map" goes back to the record it was opened from
            for (final PendingAction action : new ArrayList<>(pendingActions)) {
                action.onActionDone();
            }
        } else {
            super.onBackPressed();
        }
    }

    // ---- session and worker log

    public void requestLocation(final LocationTracker.LocationListener listener) {
        // The short path needs both fine and coarse permission to be missing. Either one lets the
        // tracker look for a fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No fix can be had: the entry is sent without a position so the queue goes on.
            listener.onLocationResolved();
        } else {
            // The listener is queued before updates start, so the first fix the tracker reports
            // can reach it.
            tracker.listeners.add(listener);
            tracker.startLocationUpdates();
        }
    }

    @Override
    public void onWorkerDialogResult(final int code, final String oldStatus, final String newStatus, final String desc,
                                     final Bundle params) {
        // An empty status, or one equal to the old status, is ignored. Confirming the worker
        // dialog without changing the status adds no log entry.
        if (!TextUtils.isEmpty(newStatus) && !TextUtils.equals(oldStatus, newStatus)) {
            workStatus = newStatus;
            workerLog.enqueueLog(server, newStatus, desc, false);
        }
    }

    ServerSettings getServerSettings(final TimelineModel layer) {
        // All layers belong to the single session server, so only a null layer yields null.
        return layer == null ? null : server;
    }

    void applyUrl(final String url) {
        // A new URL always goes through sign-in so that credentials are confirmed for it. The
        // current user and SSL choice prefill the dialog.
        SignInDialog.newInstance(url, server.user, server.sslMode != 0).show(getFragmentManager(), null);
    }

    @Override
    public void onSignInRequested(final SignInDialog dialog, final String url, final String user, final String pass,
                                  final int action) {
        dialog.dismiss();
        // Saved before server is replaced, because saveState names the file from server.key. The
        // old session's tree lands in the old session's file.
        saveState();
        password = pass;
        server = new ServerSettings(url, user, pass, action);
        servers = new ServerSettings[]{server};
        AppSettings.setDbUrl(url);
        // Listeners hear of the new server before the old nodes go. They are called over a copy,
        // so they may unregister meanwhile.
        for (final OnSourceChangedListener listener : new ArrayList<>(sourceListeners)) {
            listener.onSourceChanged(server);
        }
        // A copy is passed because removeLayers takes the nodes out of rootItems while it loops
        // over the list it was given.
        removeLayers(new ArrayList<>(layerAdapter.rootItems));
        readLayers(1, AppSettings.getLayersFileName(server.key));
    }

    public void addOnSourceChangedListener(final OnSourceChangedListener listener) {
        // Adding the same listener twice has no effect, so it is notified once per sign-in.
        if (!sourceListeners.contains(listener)) {
            sourceListeners.add(listener);
        }
    }

    public void removeOnSourceChangedListener(final OnSourceChangedListener listener) {
        sourceListeners.remove(listener);
    }

    @Override
    public void onSignIn(final UrlDialog dialog, final String url) {
        dialog.dismiss();
        applyUrl(url);
    }

    @Override
    public void onUrlChanged(final String url) {
        // Only stores the URL. The session changes only through onSignInRequested.
        AppSettings.setDbUrl(url);
    }

    // ---- drawer, panel and map

    private void openDrawer(final Fragment fragment) {
        // replace discards any picker already in the drawer. The drawer is then unlocked so it can
        // also be swiped shut, and DrawerCloseListener drops the fragment and relocks it.
        getFragmentManager().beginTransaction().replace(R.id.left_drawer, fragment).commit();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.openDrawer(Gravity.START);
    }

    boolean isPanelVisible() {
        return panel.getVisibility() == View.VISIBLE;
    }

    static void setPanelVisible(final MainActivity activity, final boolean visible) {
        activity.panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map_container);
    }

    void showMap() {
        // The table fragment is removed, not hidden, so each showTable starts from a fresh
        // fragment.
        final Fragment table = getFragmentManager().findFragmentById(R.id.table_container);
        if (table != null) {
            getFragmentManager().beginTransaction().remove(table).commit();
        }
        findViewById(R.id.table_container).setVisibility(View.GONE);
        findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        // Rebuilds the menu so onPrepareOptionsMenu hides show-map now that the table is gone.
        invalidateOptionsMenu();
        final MapFragment map = getMapFragment();
        if (map != null) {
            // Posted to the container's queue, so the map switches to tab 0 after the visibility
            // change has been handled.
            findViewById(R.id.map_container).post(new TabSelector(this, map, 0));
        }
    }

    private void showTable(final TableFragment fragment) {
        findViewById(R.id.map_container).setVisibility(View.GONE);
        findViewById(R.id.table_container).setVisibility(View.VISIBLE);
        // replace drops any table already shown, so only one table fragment exists at a time.
        getFragmentManager().beginTransaction().replace(R.id.table_container, fragment).commit();
        invalidateOptionsMenu();
    }

    void showTableRecord(final TimelineModel layer, final int viewIndex, final int recordIndex) {
        // Nothing opens when the filter state has no slot for the layer.
        final ViewManager.ViewSlot slot = layerAdapter.filterState.slotFor(layer);
        if (slot != null) {
            // Set before the fragment is built, so the new table opens on this view. A recordIndex
            // of -1, as from onItemClicked, opens it with no chosen record.
            slot.selected = viewIndex;
            showTable(TableFragment.newInstance(slot, recordIndex));
        }
    }

    void setPendingAction(final PendingAction action, final boolean add) {
        // Removing first keeps an action from being added twice, and lets add=false drop it with
        // no other check.
        pendingActions.remove(action);
        if (add) {
            pendingActions.add(action);
        }
    }

    void setBoundsEnabled(final boolean enabled) {
        if (boundsButton != null) {
            boundsButton.setEnabled(enabled);
        }
    }

    void zoomToLayer(final LayerNode layer) {
        // Only WFS layers and groups carry bounds. Any other node, or null bounds, leaves the map
        // as it is and does not switch to it.
        final Bounds bounds = layer instanceof TimelineModel ? ((TimelineModel) layer).bounds
                : layer instanceof LayerGroup ? ((LayerGroup) layer).bounds : null;
        final MapFragment map = getMapFragment();
        if (bounds != null && map != null) {
            map.zoomTo(bounds);
            showMap();
        }
    }

    /** Sends a node and its subtree to the map, in tree order. */
    private void sendToMap(final MapFragment map, final LayerNode node) {
        final ArrayList<LayerNode> siblings = node.parent == null ? layerAdapter.rootItems : node.parent.children;
        // Each node goes with its index among its siblings and its parent's layerId, or -1 at
        // root, so the map can rebuild the nesting. For example, the second child of the group
        // with layerId 7 goes as index 1 under 7.
        map.addLayer(node, siblings.indexOf(node), node.parent == null ? -1 : node.parent.layerId);
        if (node instanceof LayerGroup) {
            // Children follow their group, so the parent is already on the map when they arrive.
            for (final LayerNode child : ((LayerGroup) node).children) {
                sendToMap(map, child);
            }
        }
    }

    private void resendAll() {
        final MapFragment map = getMapFragment();
        if (map != null) {
            // Clears first and then re-adds every root subtree. Reorder, insertion and removal go
            // through here so the map's order matches the tree's.
            map.clearLayers();
            for (final LayerNode node : layerAdapter.rootItems) {
                sendToMap(map, node);
            }
        }
    }

    void updateSelection(final int layerId, final Selection selection) {
        final MapFragment map = getMapFragment();
        if (map != null && selection != null) {
            // Keys named in the selection are taken off the map before its records are drawn. A
            // null selection changes nothing.
            if (selection.keys != null && !selection.keys.isEmpty()) {
                map.removeFeatures(layerId, selection.keys);
            }
            if (selection.hasRecords()) {
                map.showRecords(layerId, selection.records, false);
            }
        }
    }

    // ---- layer tree

    @Override
    public void onSelectionChanged(final ArrayList<LayerNode> items) {
        // Copied so that later changes in the adapter's own list do not alter the selection the
        // remove dialog uses.
        selection.selectedItems = new ArrayList<>(items);
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClicked(final LayerNode item, final boolean selected) {
        // A click on a selected WFS layer opens its table at view 0. A click on another selected
        // node clears the selection. A click on an unselected node selects it and reports the new
        // selection.
        if (selected && item instanceof TimelineModel) {
            showTableRecord((TimelineModel) item, 0, -1);
        } else if (selected) {
            layerAdapter.clearSelection();
        } else {
            layerAdapter.select(item);
            onSelectionChanged(layerAdapter.selected);
        }
    }

    @Override
    public void onCheckChanged(final LayerNode item, final boolean selected) {
        final MapFragment map = getMapFragment();
        if (map != null) {
            // Only the toggled subtree is sent again, not the whole tree.
            sendToMap(map, item);
        }
    }

    /** Removes the chosen nodes from the tree and the map. */
    static void applySelection(final MainActivity activity, final ArrayList<LayerNode> items) {
        activity.removeLayers(items);
    }

    /** Reloads the features of the chosen WFS layers. */
    static void confirmSelection(final MainActivity activity, final ArrayList<LayerNode> items) {
        // Only TimelineModel entries of the list are reloaded. A group in the list is skipped, and
        // its children are not reloaded.
        for (final LayerNode node : items) {
            if (node instanceof TimelineModel) {
                activity.reloadLayer((TimelineModel) node);
            }
        }
    }

    /** Adds nodes read from a layers file to the tree, sends them to the map and loads them. */
    static void applyItems(final MainActivity activity, final ArrayList<LayerNode> items) {
        final LayerListAdapter adapter = activity.layerAdapter;
        // Registration comes first because the walk below reads rowStates for each node it visits.
        adapter.registerAll(items, 0, null);
        // the nodes carry their open state from the file: groups the filter rejects start collapsed
        final LayerFilter expanded = new ExpandedFilter(activity);
        // Sets collapsed on every node. A group is collapsed unless its stored expanded flag is
        // set, and a layer is never collapsed.
        activity.walk(items, new LayerFilter() {
            @Override
            public boolean accept(final LayerNode node) {
                adapter.rowStates.get(node).collapsed = node instanceof LayerGroup && !expanded.accept(node);
                return false;
            }
        });
        // Appended after the roots already present, so reading a file adds to the tree and does
        // not replace it.
        adapter.rootItems.addAll(items);
        adapter.rebuildVisible();
        adapter.notifyDataSetChanged();
        // The map receives the nodes before any load starts, so each layer already exists there
        // when fetchFeatures sends it again with its rows.
        activity.resendAll();
        // Every WFS layer, including nested ones, is loaded.
        activity.walk(items, new LayerFilter() {
            @Override
            public boolean accept(final LayerNode node) {
                if (node instanceof TimelineModel) {
                    activity.loadLayer((TimelineModel) node);
                }
                return false;
            }
        });
    }

    /** Walks the subtrees of list, showing every node to the filter. */
    final void walk(final ArrayList<LayerNode> list, final LayerFilter filter) {
        // Depth first, each group before its children, in list order.
        for (final LayerNode node : list) {
            filter.accept(node);
            if (node instanceof LayerGroup) {
                walk(((LayerGroup) node).children, filter);
            }
        }
    }

    private void removeLayers(final ArrayList<LayerNode> items) {
        // The nodes leave the tree first, so no row of theirs is bound while they are unregistered.
        for (final LayerNode node : items) {
            if (node.parent != null) {
                node.parent.removeChild(node);
                node.parent.children.remove(node);
            } else {
                layerAdapter.rootItems.remove(node);
            }
        }
        layerAdapter.rebuildVisible();
        // Collects what forEachItem yields for the removed nodes. That list is dropped from the
        // layer cache and from the adapter's selection.
        final ArrayList<LayerNode> removed = new ArrayList<>();
        layerAdapter.forEachItem(items, new LayerListAdapter.ItemVisitor() {
            @Override
            public void visit(final LayerNode node) {
                removed.add(node);
            }
        });
        services.removeLayers(removed);
        layerAdapter.selected.removeAll(removed);
        layerAdapter.notifyDataSetChanged();
        // Refreshes the copied selection and the menu, since removed nodes may have been selected.
        onSelectionChanged(layerAdapter.selected);
        // Redrawing the whole tree takes the removed nodes off the map.
        resendAll();
    }

    private void showRemoveDialog() {
        // Root nodes only, since removing a root takes its whole subtree out of the tree. An empty
        // tree shows no dialog.
        selection.allItems = new ArrayList<>(layerAdapter.rootItems);
        if (selection.allItems.isEmpty()) {
            return;
        }
        // The positive button removes and the neutral one reloads, each on the same set chosen at
        // click time. The negative button does nothing.
        new AlertDialog.Builder(this)
                .setTitle(selection.isAll() ? R.string.action_remove_all : R.string.action_remove_selected)
                .setMessage(R.string.message_remove_layers)
                .setPositiveButton(R.string.action_remove, new RemoveListener(this))
                .setNeutralButton(R.string.menu_reload, new ReloadListener(this))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Override
    public void onLayersConfirmed(final ServerSettings service, final ArrayList<TableInfo> layers) {
        drawerLayout.closeDrawer(Gravity.START);
        final MapFragment map = getMapFragment();
        for (final TableInfo info : layers) {
            // Each chosen type becomes a new layer built from what is stored for this server and
            // type name: the column layout, the filter and bounds saved by onFilterSaved, and the
            // sort saved by onSortSaved. It gets the current default row count.
            final TimelineModel layer = new TimelineModel(LayerNode.nextId(), info,
                    FeatureCache.getLayerInfo(service.key, info.fullName),
                    LookupCache.find(service.key, info.fullName), ResourceRegistry.find(service.key, info.fullName),
                    SortCache.find(service.key, info.fullName), null, AppSettings.listRowCount);
            layerAdapter.insertAfter(layer, layerAdapter.getSingleSelected());
            if (map != null) {
                sendToMap(map, layer);
            }
            loadLayer(layer);
        }
    }

    @Override
    public boolean isLayerSelectable(final TableInfo layer) {
        // A type already in the tree by full name cannot be picked again. Layers with no info yet,
        // such as those read from a file, do not block it.
        for (final TimelineModel model : layerAdapter.layers) {
            if (model.info != null && model.info.fullName.equals(layer.fullName)) {
                return false;
            }
        }
        return true;
    }

    /** Loads the layer's type first when its columns are unknown, then its features. */
    void loadLayer(final TimelineModel layer) {
        // The key is captured so that a response for another server, arriving after a sign-in, is
        // passed over.
        final String key = server.key;
        if (layer.info == null) {
            // a layer read from a file names its type only: the definition comes from the capabilities
            CapabilityCache.requestCapabilities(server, new CapabilityCache.CapabilityFilter() {
                @Override
                public boolean matches(final HashMap<String, CapabilityCache.CapabilityEntry> cache, final String url,
                                       final ArrayList<TableInfo> layers, final String error, final int requestId) {
                    if (!key.equals(url)) {
                        return false;
                    }
                    // The layer's subtitle is looked up as the type name in the capabilities
                    // cached for this server.
                    final TableInfo info = CapabilityCache.getLayer(key, layer.subtitle);
                    // A layer removed from the tree while the request ran gets neither info nor a
                    // status.
                    if (info != null && layerAdapter.isRegistered(layer)) {
                        layer.setInfo(info, false);
                        // The second pass finds info set and goes on to the column layout or the
                        // fetch.
                        loadLayer(layer);
                    } else if (layerAdapter.isRegistered(layer)) {
                        layerAdapter.setStatus(layer, 4);
                        Dialogs.showToast(MainActivity.this, error != null ? error : getString(R.string.error_no_wfs_def));
                    }
                    return true;
                }
            });
            return;
        }
        // With the columns already known, no type request is needed.
        if (layer.columns != null) {
            fetchFeatures(layer);
            return;
        }
        final TableInfo info = layer.info;
        TypeCache.requestType(server, info, new TypeCache.PendingFilter() {
            @Override
            public boolean matches(final String serverKey, final TableInfo table, final String typeName,
                                   final Column[] columns, final String errorMessage, final int requestId) {
                // Only the response for this server and this type's full name is taken. Any other
                // response is left for its own waiter.
                if (!serverKey.equals(key) || !table.fullName.equals(info.fullName)) {
                    return false;
                }
                // the column layout read with the layer wins over the one kept for its type
                final SortMap map = columnMaps.remove(layer);
                // A layout read from a file is merged with the fetched columns once, since remove
                // consumes it. Otherwise the layout cached for the type is used.
                final TableStruct struct = map != null && columns != null ? TableStructBuilder.buildStruct(info, columns, map)
                        : FeatureCache.getLayerInfo(serverKey, info.fullName);
                if (struct != null && layerAdapter.isRegistered(layer)) {
                    layer.setColumns(struct);
                    fetchFeatures(layer);
                } else if (errorMessage != null) {
                    layerAdapter.setStatus(layer, 4);
                    Dialogs.showToast(MainActivity.this, errorMessage);
                }
                return true;
            }
        });
    }

    private void fetchFeatures(final TimelineModel layer) {
        // onStored is part of the listener, and nothing happens here when it fires.
        final FeatureLoader.LoadListener listener = new FeatureLoader.LoadListener() {
            @Override
            public void onStored(final int layerId) {
            }

            @Override
            public void onResult(final boolean ok, final int layerId, final TimelineModel model,
                                 final ArrayList<String[]> rows, final int offset, final int matchedCount,
                                 final Bounds bounds, final String message) {
                // A failed fetch sets status 4 and shows the message when there is one. The layer
                // keeps what it had.
                if (!ok) {
                    layerAdapter.setStatus(model, 4);
                    if (message != null) {
                        Dialogs.showToast(MainActivity.this, message);
                    }
                    return;
                }
                model.ready = AppSettings.fetchHits;
                // Merges the rows of the first page into the model. A null result means there is
                // nothing to draw.
                final Selection merged = model.mergeRange(rows, offset, matchedCount, true);
                model.notifyChange();
                final MapFragment map = getMapFragment();
                // A layer removed from the tree while loading is not put back on the map.
                if (map != null && merged != null && layerAdapter.isRegistered(model)) {
                    sendToMap(map, model);
                }
            }
        };
        final int limit = layer.listRowCount;
        // The hits setting picks which of the two loader calls fetches the first page. Both start
        // at offset 0, take up to listRowCount rows, and stay within the layer's bounds.
        if (AppSettings.fetchHits) {
            services.loader.refreshFeatures(server, layer, 0, limit, layer.bounds, listener);
        } else {
            services.loader.loadFeatures(server, layer, 0, limit, 0, layer.bounds, listener);
        }
    }

    public void reloadLayer(final TimelineModel layer) {
        layer.setBounds(layer.bounds);
        // Runs the whole loadLayer path again, so the current info, columns, filter and row count
        // are used.
        loadLayer(layer);
    }

    public void refreshLayers() {
        invalidateOptionsMenu();
    }

    private TimelineModel layerFrom(final Bundle params) {
        // Dialog extras carry the layer as "layerid". A missing bundle, a missing key (which reads
        // as -1), or a node that is not a TimelineModel gives null.
        final LayerNode node = params == null ? null : layerAdapter.findById(params.getInt("layerid", -1));
        return node instanceof TimelineModel ? (TimelineModel) node : null;
    }

    @Override
    public void onColumnsChanged(final int requestCode, final Bundle extras, final TableStruct layout, final short[] sort,
                                 final boolean[] visible) {
        // With neither a sort nor a visibility array there is nothing to apply.
        if (sort == null && visible == null) {
            return;
        }
        // Edits a copy, so the passed layout keeps its old values.
        final TableStruct struct = new TableStruct(layout);
        // Each missing array falls back to the layout's own, so an edit of one part keeps the
        // other.
        struct.setSort(sort != null ? sort : layout.sortOrder, visible != null ? visible : layout.sortAscending);
        // Request code 1 edits the stored default for the type: it is saved for this server and
        // type name, and FeatureCache is cleared. Any other code edits the one layer named in the
        // extras and reloads it.
        if (requestCode == 1) {
            EntryPruner.getInstance().put(server.key, layout.info.fullName, SortMap.fromStruct(struct));
            FeatureCache.clear();
        } else {
            final TimelineModel layer = layerFrom(extras);
            if (layer != null) {
                layer.setColumns(struct);
                reloadLayer(layer);
            }
        }
    }

    @Override
    public void onFilterSaved(final int sourceId, final Bundle savedParams, final TableStruct definition,
                              final FilterGroup initialFilter, final FilterGroup filter, final Bounds initialBox,
                              final Bounds selectedBox) {
        // Source 1 stores the filter and box as the type's defaults, which onLayersConfirmed gives
        // to new layers. Other sources apply them to the layer named in the extras and reload it.
        if (sourceId == 1) {
            LookupCache.getInstance().put(server.key, definition.info.fullName, filter);
            ResourceRegistry.getInstance().put(server.key, definition.info.fullName, selectedBox);
        } else {
            final TimelineModel layer = layerFrom(savedParams);
            if (layer != null) {
                layer.filterGroup = filter;
                layer.setBounds(selectedBox);
                reloadLayer(layer);
            }
        }
    }

    @Override
    public void onSortSaved(final TableStruct table, final TableSort oldSort, final TableSort newSort) {
        for (final TimelineModel layer : layerAdapter.layers) {
            // Matched by identity against the layer's own TableStruct, not by equality. Only the
            // first match takes the sort and reloads, and the stored default is written only when
            // no layer matched.
            if (layer.columns == table) {
                layer.setSort(newSort);
                reloadLayer(layer);
                return;
            }
        }
        SortCache.getInstance().put(server.key, table.info.fullName, newSort);
    }

    @Override
    public void onRowCountChosen(final int code, final Bundle params, final int count) {
        // Code 3 sets the table page size, code 2 sets one layer's row count, and any other code
        // sets the default row count for new layers.
        if (code == 3) {
            AppSettings.setTableRowCount(count);
            // the open table pages in the new size at once
            final Fragment table = getFragmentManager().findFragmentById(R.id.table_container);
            // Handing the viewer its own provider again and then refreshing makes it page with the
            // new size.
            if (table instanceof TableFragment && ((TableFragment) table).tableViewer != null) {
                ((TableFragment) table).tableViewer.setProvider(((TableFragment) table).tableViewer.getProvider());
                ((TableFragment) table).refreshTable();
            }
        } else if (code == 2) {
            final TimelineModel layer = layerFrom(params);
            if (layer != null) {
                layer.listRowCount = count;
                reloadLayer(layer);
            }
        } else {
            AppSettings.setListRowCount(count);
            // The WFS picker, when it is in the drawer, shows the new default at once.
            final Fragment picker = getFragmentManager().findFragmentById(R.id.left_drawer);
            if (picker instanceof WfsFragment) {
                ((WfsFragment) picker).setCountText(count);
            }
        }
    }

    @Override
    public void onLayerSaved(final int id, final String title, final String comment, final TableInfo layer,
                             final ServerSettings source) {
        // The title and comment always apply. A new type definition also replaces the info and
        // reloads the layer.
        final LayerNode node = layerAdapter.findById(id);
        if (node instanceof TimelineModel) {
            final TimelineModel model = (TimelineModel) node;
            model.setTitle(title);
            model.setComment(comment);
            if (layer != null) {
                model.setInfo(layer, false);
                reloadLayer(model);
            }
            layerAdapter.refreshItem(model);
        }
    }

    @Override
    public void onStyleSaved(final GridSettings originalStyle, final GridSettings newStyle) {
        // Applied to the single selected node, the one the style item was enabled for. The icon is
        // rebuilt, and the map restyles the layer with its stroke width cut to a whole number.
        final LayerNode node = layerAdapter.getSingleSelected();
        if (node instanceof TimelineModel) {
            final TimelineModel layer = (TimelineModel) node;
            layer.applyStyle(newStyle);
            layer.icon = layer.createIcon();
            layerAdapter.refreshItem(layer);
            final MapFragment map = getMapFragment();
            if (map != null) {
                map.setFeaturesStyle(layer.layerId, layer.fillColor, layer.strokeColor, (int) layer.strokeWidth);
            }
        }
    }

    // ---- WMS

    @Override
    public void addLayer(final WmsLayer[] layers, final LayerNode anchor) {
        drawerLayout.closeDrawer(Gravity.START);
        // Each layer is placed after the same anchor. The whole map is then redrawn once so it
        // follows the new order.
        for (final WmsLayer layer : layers) {
            layerAdapter.insertAfter(layer, anchor);
        }
        resendAll();
    }

    @Override
    public boolean canAddLayer(final LayerData data) {
        // A raster layer with the same URL and title already in the tree counts as a duplicate.
        // TextUtils.equals also treats two nulls as equal.
        for (final WmsLayer layer : layerAdapter.rasterLayers) {
            if (layer.layerData != null && TextUtils.equals(layer.layerData.url, data.url)
                    && TextUtils.equals(layer.layerData.title, data.title)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public LayerNode getProjection() {
        return layerAdapter.getSingleSelected();
    }

    @Override
    public void onOptionSelected(final int code, final WmsLayer wmsLayer, final String crs) {
        // Picks the CRS by name and then sends the layer again so the map uses it.
        wmsLayer.selectSrsByName(crs);
        final MapFragment map = getMapFragment();
        if (map != null) {
            sendToMap(map, wmsLayer);
        }
    }

    // ---- table

    @Override
    public void onFormSubmitted(final TableStruct dataStruct, final Pageable table, final int rowIndex, final String keyValue,
                                final String[] values) {
        // Without values there is nothing to store or draw.
        if (values == null) {
            return;
        }
        final Selection changed;
        // A negative row index on PagedResults means a new row: it is appended to the added view
        // instead of updating a fetched row.
        if (rowIndex < 0 && table instanceof PagedResults) {
            // a new row joins the added view under its placeholder key; the next one gets the next key
            final PagedResults added = (PagedResults) table;
            final TimelineModel layer = added.query;
            added.rows.add(values);
            added.mode++;
            // Builds the map selection for the new row with the layer's key pattern, visible
            // columns and current colours.
            changed = TimelineModel.mergeRows(null, values, layer.layerId, layer.pattern, keyValue, dataStruct,
                    layer.visibleIndexes, layer.fillColor, layer.strokeColor, (int) layer.strokeWidth, added.getRecords());
            layer.onRowChanged(added.rows.size());
        } else {
            // An existing row is changed by its own table, which returns what to redraw.
            changed = table.updateRow(dataStruct, rowIndex, keyValue, values);
        }
        // Listeners are told of the change before the map is updated with the changed selection.
        table.getQuery().notifyChange();
        updateSelection(table.getQuery().layerId, changed);
    }

    /** The form's geometry edit button: condition is the cell's feature id, layerId:column:rowKey. */
    @Override
    public void onRowChanged(final Pageable table, final int requestId, final int rowIndex, final String condition) {
        final MapFragment map = getMapFragment();
        if (map != null) {
            final TimelineModel layer = table.getQuery();
            // Takes the part between the first and last colon. For example, "12:geom:5" gives
            // "geom".
            final String label = condition.substring(condition.indexOf(':') + 1, condition.lastIndexOf(':'));
            // Line is the default when no column carries this label. When several match, the last
            // one wins.
            int kind = DataType.KIND_LINE;
            for (final Column column : layer.columns.columns) {
                if (column.label.equals(label)) {
                    kind = column.kind.code;
                }
            }
            // EPSG:4326 is used when the type names no source SRS.
            final String srs = layer.info == null || TextUtils.isEmpty(layer.info.source) ? "EPSG:4326" : layer.info.source;
            // The kind code chooses the geometry name: point and polygon by their codes, and
            // anything else as LineString.
            map.editGeometry(requestId, condition.replace("'", "\\'"),
                    kind == DataType.KIND_POINT ? "Point" : kind == DataType.KIND_POLYGON ? "Polygon" : "LineString", srs);
            showMap();
            // Back ends the edit and returns to the record; a new row is the last of the added view
            final int view = Arrays.asList(layerAdapter.filterState.slotFor(layer).views).indexOf(table);
            // For a new row, the record is the last one in the added view. With 4 added rows it is
            // index 3.
            final int record = rowIndex >= 0 ? rowIndex : ((PagedResults) table).rows.size() - 1;
            setPendingAction(new PendingAction() {
                // Kept in a field so that activityAttached can point the action at another
                // activity instance.
                private MainActivity activity = MainActivity.this;

                @Override
                public void onActionDone() {
                    // Removes itself first, so the action runs once and the next Back follows the
                    // normal order.
                    activity.setPendingAction(this, false);
                    // The map page leaves edit mode before the table hides it.
                    activity.getMapFragment().runScript("p5.EditorApp.layers.editGeom(-1);");
                    activity.showTableRecord(layer, view, record);
                }

                @Override
                public void activityAttached(final MainActivity mainActivity) {
                    activity = mainActivity;
                }
            }, true);
        }
    }

    /**
     * A geometry the user changed on the map page (feature id layerId:column:rowKey, GML markup in
     * the layer's SRS) becomes the cell's value: of a fetched row, or of an added one. Each model
     * passes over a row key it does not hold.
     */
    void onGeometryEdited(final String id, final String gml) {
        // The id splits at its first and last colon. For example, "12:geom:5" gives layer 12,
        // column "geom" and row key "5".
        final int layerId = Integer.parseInt(id.substring(0, id.indexOf(':')));
        final String column = id.substring(id.indexOf(':') + 1, id.lastIndexOf(':'));
        final String rowKey = id.substring(id.lastIndexOf(':') + 1);
        for (final TimelineModel layer : layerAdapter.layers) {
            if (layer.layerId == layerId) {
                // Both the fetched model and the added view get the new value. The one that does
                // not hold the row key passes it over.
                final PagedResults added = layerAdapter.filterState.findResults(layer);
                layer.updateCell(id, rowKey, column, gml);
                added.updateCell(id, layerId, rowKey, column, gml);
                // The feature comes from the layer's cache when it holds the id, and otherwise
                // from the added view's records.
                final Feature feature = layer.cache != null && layer.cache.containsKey(id) ? layer.cache.get(id)
                        : added.getRecords().get(id);
                layer.notifyChange();
                // the map's feature refreshes as updateSelection refreshes it after a form save
                if (feature != null) {
                    getMapFragment().showRecords(layerId, new ArrayList<>(Arrays.asList(feature)), false);
                }
            }
        }
    }

    // ---- layers files

    private void readLayers(final int mode, final String path) {
        // Mode 1 is the session's own file under the app's files directory, and nothing happens
        // when it is missing. Mode 2 is a file the user picked.
        if (mode == 1 && !getFileStreamPath(path).exists()) {
            return;
        }
        LayersIo.loadLayers(mode, path, new LayersIo.LoadCallback() {
            @Override
            public void onLoaded(final LayerReader.LayerReadResult result, final String error) {
                if (result != null && result.layers != null && !result.layers.isEmpty()) {
                    // The column layouts are stored before any node is applied, because loadLayer
                    // consumes them when each type arrives.
                    columnMaps.putAll(result.tables);
                    // When the read also reported an error, the message is shown and the layers
                    // are applied once it is dismissed. Otherwise they are applied at once.
                    if (error != null) {
                        new AlertDialog.Builder(MainActivity.this).setMessage(error)
                                .setPositiveButton(R.string.action_ok, new LoadedItemsListener(MainActivity.this, result.layers))
                                .show();
                    } else {
                        applyItems(MainActivity.this, result.layers);
                    }
                    // The file's box is set right away, even while the error dialog is still open.
                    // The bounds button zooms to it.
                    layerAdapter.setCurrentMap(result.bbox);
                } else if (error != null && mode == 2) {
                    Dialogs.showToast(MainActivity.this, error);
                }
            }
        });
    }

    static boolean canHandleMenuItem(final MainActivity activity, final int itemId) {
        // While a read or write is running, the request is refused with a toast.
        if (LayersIo.isBusy()) {
            Dialogs.showToast(activity, activity.getString(R.string.message_app_is_busy));
            return false;
        }
        // Only the popup's ids 0 (read) and 1 (save) are handled.
        return itemId == 0 || itemId == 1;
    }

    static void handleMenuItem(final MainActivity activity, final int itemId) {
        // Id 0 opens the browser for reading. Any other id opens it for saving, with its own icon
        // and title, and both are limited to xml files.
        final boolean read = itemId == 0;
        FileBrowserDialog.newInstance(read ? FILE_READ : FILE_SAVE, read ? 2 : 1,
                read ? R.drawable.ic_file_download_black_24dp : R.drawable.ic_save_black_24dp,
                activity.getString(read ? R.string.menu_read_layers : R.string.menu_save_layers),
                activity.getString(read ? R.string.menu_read_layers : R.string.menu_save_layers), "xml")
                .show(activity.getFragmentManager(), null);
    }

    @Override
    public void onFileSelected(final int requestCode, final File file) {
        if (requestCode == FILE_READ) {
            // A user file is read in mode 2, so its errors are shown.
            readLayers(2, file.getAbsolutePath());
        } else {
            // Saved in mode 2, and any message that comes back is shown as a toast.
            LayersIo.saveLayers(2, file.getAbsolutePath(), layerAdapter.rootItems, layerAdapter.currentMap,
                    layerAdapter.rowStates, new LayersIo.StringCallback() {
                        @Override
                        public void onMessage(final String value) {
                            if (value != null) {
                                Dialogs.showToast(MainActivity.this, value);
                            }
                        }
                    });
        }
    }

    // ---- the pieces

    /** Runs the panel buttons. */
    static final class ButtonListener implements View.OnClickListener {
        final MainActivity activity;

        ButtonListener(final MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_wfs:
                    activity.openDrawer(new WfsFragment());
                    break;
                case R.id.btn_wms:
                    activity.openDrawer(new WmsFragment());
                    break;
                case R.id.btn_layers:
                    // Posted to the button's queue, so the popup opens after this click has been
                    // handled.
                    v.post(new LayersPopup(activity, v));
                    break;
                case R.id.btn_up:
                case R.id.btn_down:
                    // The map is redrawn only when moveSelection reports a move, and a null result
                    // means nothing moved.
                    if (activity.layerAdapter.moveSelection(v.getId() == R.id.btn_up) != null) {
                        activity.resendAll();
                    }
                    break;
                case R.id.btn_remove:
                    activity.showRemoveDialog();
                    break;
                case R.id.btn_bbox:
                    final MapFragment map = activity.getMapFragment();
                    // Zooms to the box read with the layers file. The button does nothing until
                    // one has been set.
                    if (map != null && activity.layerAdapter.hasCurrentMap()) {
                        map.zoomTo(activity.layerAdapter.currentMap);
                    }
                    break;
            }
        }
    }

    /** Relays map setting changes to the map page. */
    static final class SettingsRelay implements AppSettings.SettingsListener {
        final MainActivity activity;

        SettingsRelay(final MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onChanged(final String key, final Object value) {
            // Without a map fragment the change is dropped. The map reads settings when it next
            // gets them.
            final MapFragment map = activity.getMapFragment();
            if (map != null) {
                map.onSettingChanged(key, value);
            }
        }
    }

    /**
     * Applies allItems when the selection covers everything, otherwise only selectedItems.
     */
    static final class RemoveListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        RemoveListener(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The choice between the whole tree and the selection is made when the button is
            // pressed, not when the dialog opens.
            boolean all = this.activity.selection.isAll();
            MainActivity.applySelection(this.activity,
                    all ? this.activity.selection.allItems : this.activity.selection.selectedItems);
        }
    }

    /**
     * Confirms allItems when the selection covers everything, otherwise only selectedItems.
     */
    static final class ReloadListener implements DialogInterface.OnClickListener {
        final MainActivity activity;

        ReloadListener(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            boolean all = this.activity.selection.isAll();
            MainActivity.confirmSelection(this.activity,
                    all ? this.activity.selection.allItems : this.activity.selection.selectedItems);
        }
    }

    /**
     * Applies the list captured at construction, whichever dialog button was pressed.
     */
    static final class LoadedItemsListener implements DialogInterface.OnClickListener {
        final MainActivity activity;
        final ArrayList items;

        LoadedItemsListener(MainActivity mainActivity, ArrayList list) {
            this.activity = mainActivity;
            this.items = list;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            MainActivity.applyItems(this.activity, this.items);
        }
    }

    /**
     * Filter that keeps only expanded layer nodes.
     */
    static final class ExpandedFilter implements MainActivity.LayerFilter {
        final MainActivity activity;

        ExpandedFilter(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public final boolean accept(LayerNode node) {
            // Reads the node's expanded flag and nothing else. The stored activity plays no part
            // in the answer.
            return node.expanded;
        }
    }

    static final class PanelToggle implements View.OnClickListener {
        final MainActivity activity;

        PanelToggle(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public final void onClick(View v) {
            // Toggles the panel: a hidden panel is shown and a visible one is hidden.
            boolean isPanelVisible = this.activity.isPanelVisible();
            if (!isPanelVisible) {
                isPanelVisible = true;
            } else {
                isPanelVisible = false;
            }
            MainActivity.setPanelVisible(this.activity, isPanelVisible);
        }
    }

    /**
     * Drops the fragment in R.id.left_drawer. FragmentTransaction.commit is asynchronous, so the
     * removal takes effect later.
     */
    static final class DrawerCloseListener implements DrawerLayout.DrawerListener {
        final MainActivity activity;

        DrawerCloseListener(MainActivity mainActivity) {
            this.activity = mainActivity;
        }

        @Override
        public final void onDrawerClosed() {
            // The fragment is dropped on each close, so the next openDrawer always shows a new
            // picker.
            FragmentManager fragmentManager = this.activity.getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.left_drawer);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            // The lock is reset only when it differs, which keeps the drawer closed to swipes
            // until openDrawer unlocks it.
            if (this.activity.drawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                this.activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    /**
     * Popup anchored to the given view, with read-layers (item id 0) and save-layers (item id 1)
     * entries.
     */
    static final class LayersPopup implements Runnable {
        final MainActivity activity;
        final View anchor;

        LayersPopup(MainActivity mainActivity, View view) {
            this.activity = mainActivity;
            this.anchor = view;
        }

        @Override
        public final void run() {
            PopupMenu popup = new PopupMenu(this.activity, this.anchor);
            Menu menu = popup.getMenu();
            // Titles combine an icon and text, and the ids 0 and 1 are the ones canHandleMenuItem
            // accepts.
            menu.add(0, 0, 0, ParseUtils.withIcon(Icons.downloadIcon, App.instance.getString(R.string.menu_read_layers)));
            menu.add(0, 1, 1, ParseUtils.withIcon(Icons.saveIcon, App.instance.getString(R.string.menu_save_layers)));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    int itemId = item.getItemId();
                    // Ids go to MainActivity only if it can handle them. The click is consumed either
                    // way, because the method returns true.
                    if (MainActivity.canHandleMenuItem(activity, itemId)) {
                        MainActivity.handleMenuItem(activity, itemId);
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Runnable that switches the map fragment to tab index when it runs.
     */
    static final class TabSelector implements Runnable {
        final MainActivity activity;
        final MapFragment fragment;
        final int index;

        TabSelector(MainActivity mainActivity, MapFragment mapFragment, int index) {
            this.activity = mainActivity;
            this.fragment = mapFragment;
            this.index = index;
        }

        @Override
        public final void run() {
            // Runs from the map container's queue in showMap, after the container has been made
            // visible.
            this.fragment.selectTab(this.index);
        }
    }
}
