/*
 * Lets the user pick WMS layers to hand to the host activity, from a searchable layer list on one
 * tab and a checkable list of service URLs on the other. Work runs as at most one task at a time:
 * startTask records its type and callback and shows a loading mask, finishTask runs the callback's
 * onSuccess and returns to IDLE, and cancelTask calls its onCancel. LOCAL_LOAD reads saved URLs
 * through WmsServicesLoadTask, REMOTE_FETCH fetches URLs from a WFS table through
 * FeatureRequestListener, and LAYER_FETCH asks WmsCache for the layers of the checked URLs.
 * Results are kept in ItemsCache and LayerCache under the current source key, and a source change
 * reloads both lists. A null listener marks a detached fragment, and most paths check it.
 */
package pl.renrarex.procesy5.filter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.dialog.UrlDialog;
import pl.renrarex.procesy5.filter.CheckListAdapter.Entry;
import pl.renrarex.procesy5.filter.SelectionAdapter.Item;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.layer.wms.LayerData;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.RequestParams;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.cache.WmsCache;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class WmsFragment extends Fragment implements View.OnClickListener, CheckListAdapter.OnChangeListener {
    /**
     * Callback of the running task, set by startTask and cleared by finishTask after its onSuccess
     * runs.
     */
    TaskCallback callback;
    /**
     * Current server settings: key selects the ItemsCache and LayerCache entries, and host,
     * authHeader and sslMode shape the WFS request.
     */
    ServerSettings source;
    /**
     * True from onActivityCreated until onDetach; source changes are ignored while it is false.
     */
    boolean attached;
    /**
     * Set when service entries change; onStop saves the cached entries for the current key once
     * and clears it.
     */
    boolean dataChanged;
    /**
     * Ids of outstanding requests from RequestManager or WmsCache, so a cancel can reach all of
     * them; the stored values are always 0.
     */
    final SparseIntArray pendingRequests;
    /**
     * Host activity; null after onDetach, which hasListener reports as detached.
     */
    private OnWmsFragmentListener listener;
    private ViewGroup tab1Layout;
    /**
     * Null until the URL tab is first shown and its stub inflated.
     */
    private ViewGroup tab2Layout;
    private TabLayout tabLayout;
    private SearchView searchView;
    private TextView titleView;
    private View rootView;
    private Button addButton;
    private RecyclerView layersList;
    private RecyclerView servicesList;
    private Button fetchLayersButton;
    private View progressLayout;
    /**
     * One of the RequestType values; IDLE when no task runs, and startTask refuses a new task
     * otherwise.
     */
    int taskType;
    private final MainActivity.OnSourceChangedListener activityListener;
    private ItemFilter shortQueryFilter;
    private ItemFilter longQueryFilter;
    
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps the view, caches and task state across activity recreation,
        // and onCreateView then returns the kept rootView.
        this.setRetainInstance(true);
        this.attached = true;
    }
    
    // Tab 0 shows the layers list, tab 1 the service URL list (inflated lazily from a stub).
    private void onTabChanged(final int position) {
        // Tab changes are ignored while setLoading has disabled the tab bar.
        if (this.tabLayout.isEnabled()) {
            final boolean activate = position == 0;
            final boolean isActive = this.isLayersTabVisible();
            // Reselecting the tab that is already shown changes nothing.
            if (activate != isActive) {
                if (activate) {
                    this.tab1Layout.setVisibility(View.VISIBLE);
                    this.tab2Layout.setVisibility(View.GONE);
                    this.searchView.setVisibility(View.VISIBLE);
                    // The title stays hidden while the search field is expanded.
                    this.titleView.setVisibility(this.searchView.isIconified() ? View.VISIBLE : View.INVISIBLE);
                    this.addButton.setVisibility(View.VISIBLE);
                }
                else {
                    // The stub is inflated only once; later switches reuse tab2Layout and its
                    // adapter.
                    if (this.tab2Layout == null) {
                        this.rootView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
                        final ViewGroup tab = this.tab2Layout = (ViewGroup)this.rootView.findViewById(R.id.tab2);
                        ((Button)tab.findViewById(R.id.btn_open_url_dialog)).setOnClickListener(this);
                        ((Button)tab.findViewById(R.id.btn_fetch_wms_services)).setOnClickListener(this);
                        (this.servicesList = (RecyclerView)tab.findViewById(R.id.services_list)).setAdapter(new CheckListAdapter(this.servicesList, this));
                    }
                    this.tab2Layout.setVisibility(View.VISIBLE);
                    this.tab1Layout.setVisibility(View.GONE);
                    this.searchView.setVisibility(View.INVISIBLE);
                    this.titleView.setVisibility(View.VISIBLE);
                    this.addButton.setVisibility(View.INVISIBLE);
                    // Shows cached entries at once or starts a LOCAL_LOAD whose end fills the
                    // list.
                    this.loadServices(new ServicesReloadCallback(this));
                }
            }
        }
    }
    
    private boolean isLayersTabVisible() {
        return this.tab1Layout.getVisibility() == View.VISIBLE;
    }
    
    private void filterLayers(final String query) {
        final SelectionAdapter adapter = this.getLayersAdapter();
        final int length = query.length();
        ArrayList<Integer> indices = null;
        // An empty query leaves indices null, and a null filteredIndices makes the adapter show
        // every item.
        if (length > 0) {
            indices = adapter.filteredIndices;
            // The adapter's existing index list is passed to the filter when present; otherwise
            // one sized to the item count is made.
            if (indices == null) {
                indices = new ArrayList<>(adapter.getItemCount());
            }
            // Two or more characters use the long filter, one character the short one: "ab" goes
            // to longQueryFilter, "a" to shortQueryFilter.
            if (length >= 2) {
                this.longQueryFilter.filter(query, indices, adapter.items);
            }
            else if (length > 0) {
                this.shortQueryFilter.filter(query, indices, adapter.items);
            }
            else {
                indices.clear();
            }
        }
        // Callers must notify the adapter afterwards; this method does not.
        adapter.filteredIndices = indices;
    }
    
    /**
     * Flattens the per-service results into one list and drops layers whose parentLayerId is -1.
     * The list is stored in LayerCache under the current source key. A null map stores null, which
     * getLayers later replaces with an empty list.
     */
    private void applyMatches(final HashMap<String, ArrayList<LayerData>> map) {
        ArrayList<Item> layers = null;
        if (map != null) {
            layers = new ArrayList<>();
            for (final ArrayList<LayerData> matches : map.values()) {
                if (matches != null) {
                    for (int mCount = matches.size(), i = 0; i < mCount; ++i) {
                        final LayerData layer = matches.get(i);
                        if (layer.parentLayerId != -1) {
                            // Reached only from the LAYER_FETCH success callback, which checks
                            // hasListener, so listener is set; its canAddLayer answer goes into
                            // each item.
                            layers.add(new Item(layer, this.listener.canAddLayer(layer)));
                        }
                    }
                }
            }
        }
        LayerCache.putLayers(this.source.key, layers);
        if (this.hasListener()) {
            final SelectionAdapter adapter = this.getLayersAdapter();
            adapter.setItems(layers);
            // setItems runs first because filterLayers reads adapter.items; the query is
            // re-applied only while the search view is shown, as on the layers tab.
            CharSequence query = this.searchView.getVisibility() == View.VISIBLE ? this.searchView.getQuery() : null;
            if (query != null) {
                this.filterLayers(query.toString());
            }
            adapter.notifyDataSetChanged();
        }
    }
    
    public final void setServices(final ArrayList<Entry> items) {
        // Nothing happens before the URL tab is inflated.
        if (this.servicesList != null) {
            final CheckListAdapter adapter = (CheckListAdapter)this.servicesList.getAdapter();
            // Passing the list already shown skips the redraw.
            if (items != adapter.items) {
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void setLoading(final boolean loading) {
        if (this.hasListener()) {
            this.tabLayout.setEnabled(!loading);
            // The mask takes clicks while visible, and onClick ignores all but Cancel while a task
            // runs.
            final View maskView = this.rootView.findViewById(R.id.masked);
            maskView.setOnClickListener(this);
            maskView.setVisibility(loading ? View.VISIBLE : View.GONE);
            this.progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
            final int buttonVisibility = loading ? View.INVISIBLE : View.VISIBLE;
            // Only the visible tab's controls change; the tab bar is disabled while loading, so
            // the same tab is showing when loading ends.
            if (this.isLayersTabVisible()) {
                this.layersList.setEnabled(!loading);
                this.fetchLayersButton.setEnabled(!loading);
                this.addButton.setVisibility(buttonVisibility);
            }
            else {
                // servicesList exists here, since the URL tab is visible only after its stub was
                // inflated.
                this.servicesList.setEnabled(!loading);
                this.tab2Layout.findViewById(R.id.btn_open_url_dialog).setEnabled(!loading);
                this.tab2Layout.findViewById(R.id.btn_fetch_wms_services).setEnabled(!loading);
            }
        }
    }
    
    private void cancelTask() {
        // Only asks the callback to cancel; taskType stays set until a finishTask call, which for
        // LOCAL_LOAD comes from WmsServicesLoadTask.onCancelled.
        if (this.taskType != RequestType.IDLE && this.callback != null) {
            this.callback.onCancel();
        }
    }
    
    private boolean isTaskRunning() {
        return this.taskType != RequestType.IDLE;
    }
    
    private boolean startTask(final int taskType, final TaskCallback callback) {
        // Starts only from IDLE and only for a real task type: asking for LAYER_FETCH while
        // LOCAL_LOAD runs returns false, and the caller requests nothing.
        final boolean started = this.taskType == RequestType.IDLE && taskType != RequestType.IDLE;
        if (started) {
            this.taskType = taskType;
            this.callback = callback;
            this.setLoading(true);
        }
        return started;
    }
    
    void finishTask(final int taskType) {
        // A finish for another task type is ignored: finishTask(LOCAL_LOAD) while LAYER_FETCH runs
        // changes nothing.
        if (taskType != RequestType.IDLE && this.taskType == taskType) {
            if (this.callback != null) {
                // onSuccess runs on every matching finish, including after cancel paths such as
                // WmsServicesLoadTask.onCancelled.
                this.callback.onSuccess();
                this.callback = null;
            }
            this.setLoading(false);
            this.taskType = RequestType.IDLE;
        }
    }
    
    void cancelPendingRequests() {
        // Walks from the end, so if a cancel removes its own entry during the call, the entries
        // still to visit keep their indices.
        for (int i = this.pendingRequests.size() - 1; i >= 0; --i) {
            RequestManager.cancel(this.pendingRequests.keyAt(i));
        }
    }
    
    final boolean hasListener() {
        return this.listener != null;
    }
    
    final SelectionAdapter getLayersAdapter() {
        return (SelectionAdapter)this.layersList.getAdapter();
    }
    
    /**
     * Requests the layer list of every URL in urls at once. urls also counts the outstanding
     * answers, and the task finishes when it is empty. Does nothing while another task runs, after
     * detach, or for an empty set.
     */
    private void loadLayerDetails(final HashSet<String> urls) {
        if (!this.isTaskRunning() && this.hasListener()) {
            final int size = urls.size();
            if (size != 0) {
                // Collects results by requested name; it stays empty for services that return no
                // layers.
                final HashMap<String, ArrayList<LayerData>> map = new HashMap<>(size);
                final TaskCallback cb = new TaskCallback() {
                    @Override
                    public void onSuccess() {
                        if (WmsFragment.this.hasListener()) {
                            WmsFragment.this.applyMatches(map);
                        }
                    }
                    
                    @Override
                    public void onCancel() {
                        WmsFragment.this.cancelPendingRequests();
                    }
                };
                if (this.startTask(RequestType.LAYER_FETCH, cb)) {
                    // Iterates over a copy, because the callbacks shrink urls as results arrive.
                    for (final String name : urls.toArray(new String[urls.size()])) {
                        final int taskId = WmsCache.requestWms(name, new WmsCache.WmsCallback() {
                            @Override
                            public void onResult(final String remoteUrl, final ArrayList<LayerData> matches, final int taskId) {
                                WmsFragment.this.pendingRequests.delete(taskId);
                                if (WmsFragment.this.hasListener()) {
                                    urls.remove(remoteUrl);
                                    // Services with no layers leave no map entry.
                                    if (matches != null && matches.size() > 0) {
                                        map.put(name, matches);
                                    }
                                    // The last answer finishes the task and so runs applyMatches:
                                    // with urls {a, b}, the answer for a leaves one URL and the
                                    // answer for b leaves none.
                                    if (urls.size() == 0) {
                                        WmsFragment.this.finishTask(RequestType.LAYER_FETCH);
                                    }
                                }
                            }
                        });
                        // A negative id is not tracked, so no cancel is sent for it.
                        if (taskId >= 0) {
                            this.pendingRequests.put(taskId, 0);
                        }
                    }
                }
            }
        }
    }
    
    void refreshChecks(final ArrayList<Item> layers) {
        // Clears every check and recomputes whether the host can add each layer; it uses the
        // listener, so callers run it only while attached.
        for (int mCount = layers.size(), i = 0; i < mCount; ++i) {
            final Item item = layers.get(i);
            item.checked = false;
            item.activated = this.listener.canAddLayer(item.data);
        }
    }
    
    private void loadServices(final ServicesLoadedListener listener) {
        ArrayList<Entry> result = ItemsCache.get(this.source.key);
        // Cached entries are handed over at once; a load starts only when nothing is cached, no
        // task runs and the fragment is attached.
        if (result == null && !this.isTaskRunning() && this.hasListener()) {
            final AsyncTask<Void, Void, ArrayList<Entry>> task = new WmsServicesLoadTask(this, listener);
            final TaskCallback cb = new TaskCallback() {
                @Override
                public void onSuccess() {
                }
                
                @Override
                public void onCancel() {
                    task.cancel(true);
                }
            };
            if (this.startTask(RequestType.LOCAL_LOAD, cb)) {
                // Returning here leaves the listener call to onPostExecute or onCancelled of the
                // load task.
                task.execute((Void)null);
                return;
            }
        }
        // Reached with null when nothing is cached and the load could not start.
        listener.onServicesLoaded(result);
    }
    
    private void resetLayerFilter() {
        if (this.hasListener()) {
            final SelectionAdapter adapter = this.getLayersAdapter();
            adapter.filteredIndices = null;
            adapter.notifyDataSetChanged();
        }
    }
    
    void onServicesFetched(final ArrayList<String[]> fetched) {
        ArrayList<Entry> entries = null;
        if (fetched != null) {
            final int mCount = fetched.size();
            entries = new ArrayList<>(mCount);
            for (int i = 0; i < mCount; ++i) {
                final String[] row = fetched.get(i);
                // Only the first column is used, and rows with an empty first value are skipped;
                // every entry starts unchecked.
                if (!TextUtils.isEmpty(row[0])) {
                    entries.add(new Entry(row[0], false));
                }
            }
        }
        // Null is stored when the fetch was canceled or failed.
        ItemsCache.put(this.source.key, entries);
        if (this.hasListener()) {
            this.setServices(entries);
        }
        // onStop then writes the entries for this key.
        this.dataChanged = true;
    }
    
    // Fetches the layers of every checked service URL.
    void onUrlsChosen(final ArrayList<Entry> entries) {
        final int count = entries == null ? 0 : entries.size();
        final ArrayList<String> urls = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            final Entry entry = entries.get(i);
            if (entry.checked) {
                urls.add(entry.text);
            }
        }
        if (urls.size() > 0) {
            // The set drops duplicate URLs and is emptied by loadLayerDetails as answers arrive.
            this.loadLayerDetails(new HashSet<String>(urls));
        }
        else if (this.hasListener()) {
            // Shown when no entry is checked or no list is loaded.
            Dialogs.showSnackbar(this.getView(), App.instance.getString(R.string.message_select_url, App.instance.getString(R.string.title_wms_tab_url_addresses)));
        }
    }
    
    @Override
    public void onChanged() {
        // Check changes in the URL list are saved in onStop.
        this.dataChanged = true;
    }
    
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must implement OnWmsFragmentListener and be a MainActivity, whose source-change
        // listener registration onDetach undoes.
        if (!(activity instanceof OnWmsFragmentListener)) {
            throw new RuntimeException(activity.toString() + " must implement OnWMSFragmentListener");
        }
        this.listener = (OnWmsFragmentListener)activity;
        ((MainActivity)this.getActivity()).addOnSourceChangedListener(this.activityListener);
    }
    
    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (!(context instanceof OnWmsFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement OnWMSFragmentListener");
        }
        this.listener = (OnWmsFragmentListener)context;
        ((MainActivity)this.getActivity()).addOnSourceChangedListener(this.activityListener);
    }
    
    @Override
    public final void onClick(final View v) {
        // Every click but Cancel is ignored while a task runs, and every click after detach.
        if ((!this.isTaskRunning() || v.getId() == R.id.btn_cancel) && this.hasListener()) {
            switch (v.getId()) {
                case R.id.btn_cancel: {
                    this.cancelTask();
                    break;
                }
                case R.id.btn_add: {
                    final OnWmsFragmentListener listener = this.listener;
                    if (listener == null) {
                        break;
                    }
                    final SelectionAdapter adapter = this.getLayersAdapter();
                    final ArrayList<LayerData> checkedItems = new ArrayList<>();
                    // With a filter active only the shown items count: a checked item hidden by
                    // the current query is not added.
                    if (adapter.filteredIndices == null) {
                        for (int iCount = adapter.items.size(), i = 0; i < iCount; ++i) {
                            final Item item = adapter.items.get(i);
                            if (item.checked) {
                                checkedItems.add(item.data);
                            }
                        }
                    }
                    else {
                        for (int iCount = adapter.filteredIndices.size(), i = 0; i < iCount; ++i) {
                            final Item item = adapter.items.get(adapter.filteredIndices.get(i));
                            if (item.checked) {
                                checkedItems.add(item.data);
                            }
                        }
                    }
                    final Drawable terrainIcon = Icons.terrainIcon;
                    final int checkedCount = checkedItems.size();
                    if (checkedCount > 0) {
                        final WmsLayer[] layers = new WmsLayer[checkedCount];
                        for (int j = 0; j < checkedCount; ++j) {
                            final LayerData layerData = checkedItems.get(j);
                            // Each layer gets a new id from LayerNode.nextId and the shared
                            // terrain icon.
                            layers[j] = new WmsLayer(LayerNode.nextId(), layerData, terrainIcon);
                        }
                        // All checked layers go to the host in one call with its current
                        // projection.
                        listener.addLayer(layers, listener.getProjection());
                    }
                    break;
                }
                case R.id.btn_fetch_wms_layers: {
                    // Uses cached or freshly loaded entries, then fetches layers for the checked
                    // ones.
                    this.loadServices(new LayerSelectionCallback(this));
                    break;
                }
                case R.id.btn_fetch_wms_services: {
                    final String host = this.source.host;
                    final String tabName = AppSettings.wmsTabName;
                    final String colName = AppSettings.wmsColName;
                    // Both the table and column settings must be non-blank before a request is
                    // made.
                    if (org.apache.commons.lang3.StringUtils.isBlank(colName) || org.apache.commons.lang3.StringUtils.isBlank(tabName)) {
                        Dialogs.showSnackbar(this.getView(), this.getString(R.string.error_wms_no_source));
                        break;
                    }
                    final TaskCallback cancelCallback = new TaskCancelCallback(this);
                    // If another task runs, the request is not made.
                    if (this.startTask(RequestType.REMOTE_FETCH, cancelCallback)) {
                        final RequestParams<FeatureCollectionParser> params = new RequestParams<>();
                        params.taskName = App.instance.getString(R.string.title_request_getfeature);
                        params.subtitle = tabName;
                        params.action = this.source.authHeader;
                        params.group = host;
                        // Asks the host's WFS service for tabName features with their ID and
                        // colName properties.
                        params.url = WfsUrlBuilder.getFeatureUrl(host, "WFS", tabName, new String[] { "ID", colName });
                        params.sslPolicy = this.source.sslMode;
                        params.handler = new FeatureCollectionParser();
                        // The listener tracks the request id and ends the task when the request
                        // completes, is canceled or fails.
                        params.stateListener = new FeatureRequestListener(this, tabName, colName);
                        RequestManager.enqueueParams(params);
                        break;
                    }
                    break;
                }
                case R.id.btn_open_url_dialog: {
                    UrlDialog.newInstance(this.source.host, true).show(this.getFragmentManager(), null);
                    break;
                }
            }
        }
    }
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the activity's current server; later changes arrive through activityListener.
        this.source = ((MainActivity)this.getActivity()).server;
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A retained instance keeps its view, so the listeners and adapter below are set up only
        // once.
        if (this.rootView != null) {
            return this.rootView;
        }
        final View v = this.rootView = inflater.inflate(R.layout.fragment_wms, container, false);
        v.setClickable(true);
        this.tabLayout = (TabLayout)v.findViewById(R.id.tabs);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(final TabLayout.Tab tab) {
                if (WmsFragment.this.tabLayout.isEnabled()) {
                    WmsFragment.this.onTabChanged(tab.getPosition());
                }
            }
        });
        (this.fetchLayersButton = (Button)v.findViewById(R.id.btn_fetch_wms_layers)).setOnClickListener(this);
        final ViewGroup tab = this.tab1Layout = (ViewGroup)v.findViewById(R.id.tab1);
        this.progressLayout = v.findViewById(R.id.progress_layout);
        // Clicks on the progress layout reach onClick, where no case matches its id, so they do
        // nothing.
        this.progressLayout.setOnClickListener(this);
        ((Button)this.progressLayout.findViewById(R.id.btn_cancel)).setOnClickListener(this);
        this.addButton = (Button)v.findViewById(R.id.btn_add);
        this.addButton.setOnClickListener(this);
        this.shortQueryFilter = new ItemFilters.ShortQueryFilter();
        this.longQueryFilter = new ItemFilters.LongQueryFilter();
        this.titleView = (TextView)v.findViewById(R.id.title);
        final SearchView search = (SearchView)v.findViewById(R.id.search);
        this.searchView = search;
        search.setIconifiedByDefault(true);
        search.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                WmsFragment.this.titleView.setVisibility(View.INVISIBLE);
            }
        });
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public final boolean onClose() {
                WmsFragment.this.titleView.setVisibility(View.VISIBLE);
                WmsFragment.this.resetLayerFilter();
                // Returning false keeps SearchView's default closing behavior.
                return false;
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextChange(final String query) {
                WmsFragment.this.filterLayers(query);
                WmsFragment.this.getLayersAdapter().notifyDataSetChanged();
                return false;
            }
            
            @Override
            public final boolean onQueryTextSubmit(final String query) {
                WmsFragment.this.filterLayers(query);
                WmsFragment.this.getLayersAdapter().notifyDataSetChanged();
                return false;
            }
        });
        this.layersList = (RecyclerView)tab.findViewById(R.id.layers_list);
        // An unknown source key gets an empty layer list stored in LayerCache.
        final ArrayList<Item> layers = LayerCache.getLayers(this.source.key);
        // Checks are cleared and addability recomputed, since the host's state may differ from
        // when the list was cached.
        this.refreshChecks(layers);
        this.layersList.setAdapter(new SelectionAdapter(this.layersList, layers));
        return v;
    }
    
    @Override
    public final void onDetach() {
        // The cancel runs before the listener is cleared, so the callbacks it triggers still end
        // the task and hide the loading views, and a retained instance takes clicks again.
        if (this.taskType != RequestType.IDLE) {
            this.cancelTask();
        }
        this.listener = null;
        this.attached = false;
        ((MainActivity)this.getActivity()).removeOnSourceChangedListener(this.activityListener);
        super.onDetach();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        // Saves at most once per batch of changes; nothing is written if no entries changed.
        if (this.dataChanged) {
            final String key = this.source.key;
            ItemsCache.save(key, ItemsCache.get(key));
            this.dataChanged = false;
        }
    }
    
    public WmsFragment() {
        this.taskType = RequestType.IDLE;
        this.dataChanged = false;
        this.attached = false;
        this.activityListener = new MainActivity.OnSourceChangedListener() {
            @Override
            public final void onSourceChanged(final ServerSettings source) {
                // Source changes before onActivityCreated or after onDetach are ignored.
                if (WmsFragment.this.attached) {
                    WmsFragment.this.source = source;
                    final ArrayList<Item> layers = LayerCache.getLayers(source.key);
                    // The layer checks are reset before the adapter gets the new list, and the URL
                    // list shows the entries cached for the new key, possibly null.
                    WmsFragment.this.refreshChecks(layers);
                    if (WmsFragment.this.hasListener()) {
                        final SelectionAdapter adapter = WmsFragment.this.getLayersAdapter();
                        adapter.setItems(layers);
                        adapter.notifyDataSetChanged();
                        WmsFragment.this.setServices(ItemsCache.get(source.key));
                    }
                }
            }
        };
        // Initial capacity for one pending request; the map grows as needed.
        this.pendingRequests = new SparseIntArray(1);
    }
    
    /**
     * Host activity contract: adds built WMS layers under a projection node, says whether a layer
     * can be added, and supplies that projection.
     */
    public interface OnWmsFragmentListener
    {
        void addLayer(final WmsLayer[] layers, final LayerNode projection);
        
        boolean canAddLayer(final LayerData layer);
        
        LayerNode getProjection();
    }
    
    /**
     * Int values held in taskType; IDLE means no task runs, and each other value names the kind of
     * running task.
     */
    static final class RequestType
    {
        public static final int IDLE = 1;
        public static final int LOCAL_LOAD = 2;
        public static final int REMOTE_FETCH = 3;
        public static final int LAYER_FETCH = 4;
        
        protected RequestType() {
        }
    }
    
    /**
     * onSuccess runs from finishTask for the matching task, onCancel from cancelTask while a task
     * runs.
     */
    interface TaskCallback
    {
        void onSuccess();
        
        void onCancel();
    }
    
    /**
     * Receives the service entries, possibly null, from loadServices or WmsServicesLoadTask.
     */
    interface ServicesLoadedListener
    {
        void onServicesLoaded(final ArrayList<Entry> services);
    }
}
