/*
 * Shows the layer list of one server (taken from MainActivity in onCreate) and lets the user
 * search it by display name, pick one layer to open column, filter or sort dialogs or ask for its
 * hit count, and hand the checked layers to the host activity. Layer entries live in ItemCache
 * under the service key, built from CapabilityCache on first display and replaced through onResult
 * after a GetCapabilities fetch. Every network request goes through beginRequest/endRequest, which
 * track one pending id in pendingRequestId and make updateControls lock or unlock the screen. The
 * host is bound in onAttach, service must be set in onCreate before onCreateView reads
 * service.key, and onActivityCreated registers with ItemCache while onDestroy unregisters.
 */
package pl.renrarex.procesy5.filter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.dialog.ColumnsDialog;
import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.dialog.RowCountDialog;
import pl.renrarex.procesy5.dialog.SortDialog;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.cache.FeatureCache;
import pl.renrarex.procesy5.cache.HitsRequest;
import pl.renrarex.procesy5.cache.TypeCache;
import pl.renrarex.procesy5.cache2.LookupCache;
import pl.renrarex.procesy5.cache2.ResourceRegistry;
import pl.renrarex.procesy5.cache2.SortCache;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.MatchedCountParser;

/**
 * Acts as the click, spinner, list and result callback target for every view it inflates, so one
 * onClick switch handles all buttons.
 */
public final class WfsFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, PageEntries.Listener, ItemCache.ResultListener, CapabilityCache.CapabilityFilter {
    /**
     * Contract the host activity must implement; both onAttach overloads throw a RuntimeException
     * when it does not.
     */
    public interface WfsFragmentListener {
        void onLayersConfirmed(ServerSettings service, ArrayList<TableInfo> layers);

        /**
         * Asked once per entry in updateItemStates to decide whether the user may check that
         * layer.
         */
        boolean isLayerSelectable(TableInfo layer);
    }

    /**
     * Its key is compared with the key passed to every asynchronous result, so results for another
     * server are ignored.
     */
    public ServerSettings service;
    /**
     * Null between onDetach and the next onAttach; isAttached relies on this, and every async
     * callback checks it before touching the UI.
     */
    private WfsFragmentListener listener;

    private View rootView;

    private RelativeLayout recordsBar;
    private RelativeLayout toolsBar;
    private RelativeLayout actionBar;

    private Button fetchButton;
    private Button hitsButton;

    private TextView countLabel;
    private RecyclerView listView;

    private View progressLayout;

    /**
     * Built in onCreateView; the single-character filter keeps prefix matches and the
     * multi-character one keeps substring matches.
     */
    private ResultFilter singleCharFilter;
    private ResultFilter multiCharFilter;

    /**
     * -1 means nothing is pending; only one id is tracked at a time, and hasPendingRequest treats
     * any value of 0 or more as pending.
     */
    private int pendingRequestId = -1;
    /**
     * Non-null exactly while the tools bar is meant to be shown, since setSelectedLayer is its
     * only writer.
     */
    private TableInfo selectedLayer = null;

    /**
     * Reuses the adapter's index list, refilled from all items before the filter narrows it.
     * An empty query passes null to applyFilter, the same value the search view's close listener
     * uses.
     */
    private void filterByQuery(String s) {
        PageEntries adapter = getAdapter();
        int len = s.length();
        ArrayList<Integer> indices = null;

        if (len > 0) {
            indices = adapter.filteredIndices;
            if (indices == null) {
                indices = new ArrayList<>(adapter.getEntryCount());
            }
            // The filters only remove indices, so the list is refilled with every entry first.
            indices.clear();
            for (int i = 0, k = adapter.getEntryCount(); i < k; i++) indices.add(i);

            // Length picks the matcher: "a" keeps names starting with "a", while "ab" keeps names
            // containing "ab" anywhere; both are case-sensitive.
            if (len >= 2) {
                multiCharFilter.filter(s, indices, adapter.items);
            } else if (len > 0) {
                singleCharFilter.filter(s, indices, adapter.items);
            } else {
                indices.clear();
            }
        }
        // Null here (empty query) makes the adapter show all items again.
        adapter.applyFilter(indices);
    }

    /**
     * Unchecks every entry and asks the host whether each layer is selectable; a null list is
     * skipped without error.
     */
    private void updateItemStates(ArrayList<PageEntries.PageEntry> entries) {
        if (entries != null) {
            for (int i = 0, k = entries.size(); i < k; i++) {
                PageEntries.PageEntry entry = entries.get(i);
                entry.checked = false;
                entry.selectable = listener.isLayerSelectable(entry.layer);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden bar keeps its layout space; the hits button
     * always follows the tools bar.
     */
    private void setToolsVisible(boolean isVisible) {
        int v = isVisible ? View.VISIBLE : View.INVISIBLE;
        if (toolsBar.getVisibility() != v) {
            toolsBar.setVisibility(v);
            hitsButton.setVisibility(v);
        }
    }

    boolean isAttached() {
        return listener != null;
    }

    private PageEntries getAdapter() {
        return (PageEntries) listView.getAdapter();
    }

    /**
     * Ignores the call when a request is already pending, so a second id never replaces the first;
     * e.g. with 5 pending, beginRequest(7) does nothing, endRequest(7) does nothing, and only
     * endRequest(5) unlocks.
     */
    private void beginRequest(int requestId) {
        if (pendingRequestId == -1) {
            pendingRequestId = requestId;
            updateControls();
        }
    }

    /**
     * An id other than the pending one is ignored, which also makes repeated calls for the same
     * finished request harmless.
     */
    private void endRequest(int requestId) {
        if (requestId == pendingRequestId) {
            pendingRequestId = -1;
            updateControls();
        }
    }

    private void setSelectedLayer(TableInfo value) {
        selectedLayer = value;
        setToolsVisible(value != null);
    }

    private boolean hasPendingRequest() {
        return pendingRequestId >= 0;
    }

    private boolean hasSelectedLayer() {
        return selectedLayer != null;
    }

    /**
     * The list's enabled flag records whether the UI is currently unlocked, so it only toggles
     * when that flag disagrees with the pending state; e.g. pending and enabled means lock, not
     * pending and enabled means nothing to do. It also does nothing while detached.
     */
    private void updateControls() {
        boolean isEnabled = listView.isEnabled();
        if (!isAttached() || hasPendingRequest() != isEnabled) {
            return;
        }

        isEnabled = !isEnabled;

        listView.setEnabled(isEnabled);

        // The mask is given this fragment as click listener so taps on it reach onClick, which
        // ignores everything but Cancel while a request is pending.
        View maskedLayer = rootView.findViewById(R.id.masked);
        maskedLayer.setOnClickListener(this);
        maskedLayer.setVisibility(isEnabled ? View.GONE : View.VISIBLE);

        fetchButton.setEnabled(isEnabled);

        int bars = isEnabled ? View.VISIBLE : View.INVISIBLE;
        recordsBar.setVisibility(bars);
        toolsBar.setVisibility(bars);
        actionBar.setVisibility(bars);

        // The progress overlay with its Cancel button is the inverse of the bars: shown only while
        // locked.
        progressLayout.setVisibility(isEnabled ? View.GONE : View.VISIBLE);

        // Runs last so the tools bar and hits button follow the selection, overriding the
        // visibility just set for the bars.
        setToolsVisible(hasSelectedLayer());
    }

    // UI - ListView

    public void setCountText(int count) {
        countLabel.setText(Dialogs.formatCount(count));
    }

    // ItemCache.ResultListener

    @Override
    public void onResult(String serviceKey, ArrayList<PageEntries.PageEntry> entries) {
        // Results for another service key, or arriving while detached, are dropped.
        if (isAttached() && serviceKey.equals(service.key)) {
            // clear selection
            PageEntries adapter = getAdapter();
            adapter.selectLayer(null);

            // A null result is shown as an empty list rather than leaving the old entries in
            // place.
            if (entries == null) {
                entries = new ArrayList<>();
            }

            adapter.items = entries;
            // The old filter is dropped first; it is rebuilt below only while the search field is
            // visible, since a collapsed search view shows no filter.
            adapter.filteredIndices = null;

            // filter entries by search query
            SearchView searchView = getView().findViewById(R.id.search);
            CharSequence query = searchView.getVisibility() == View.VISIBLE ? searchView.getQuery() : null;
            if (query != null) {
                filterByQuery(query.toString());
            }

            // update list
            adapter.notifyDataSetChanged();
        }
    }

    // PageEntries.Listener

    @Override
    public void onLayerChanged(TableInfo layer) {
        // Only forwards a different layer to the adapter, so re-reporting the current selection
        // does not trigger another selection pass.
        if (layer != selectedLayer) {
            getAdapter().selectLayer(layer);
        }
    }

    // CapabilityCache.CapabilityFilter

    @Override
    public boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> capabilities, String serviceKey, ArrayList<TableInfo> layers, String errorMessage, int requestId) {
        // Ends the request for any service, so the UI unlocks even if the result belongs to
        // another server; the error dialog is shown only for this service while attached. It
        // returns true in every case.
        endRequest(requestId);
        if (errorMessage != null && serviceKey.equals(service.key) && isAttached()) {
            Dialogs.showDialogWithIcon(
                    getFragmentManager(),
                    getString(R.string.error),
                    getString(R.string.request) + ": GetCapabilities" + Labels.lineSeparator +
                            getString(R.string.error) + ": " + errorMessage,
                    Labels.actionClose,
                    R.drawable.ic_error_black_36dp
            );
        }
        return true;
    }

    // PageEntries.Listener

    @Override
    public void onLayerPicked(TableInfo layer) {
        // Records the layer picked in the list, which also shows or hides the tools bar.
        setSelectedLayer(layer);
    }

    // Fragment

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // register for notifications
        ItemCache.getInstance().listener = this;

        // update UI
        updateControls();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof WfsFragmentListener) {
            listener = (WfsFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement IWFSFragmentListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof WfsFragmentListener) {
            listener = (WfsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IWFSFragmentListener");
        }
    }

    @Override
    public void onClick(View view) {
        // While a request is pending, only Cancel is taken.
        if (hasPendingRequest() && view.getId() != R.id.btn_cancel) {
            return;
        }

        switch (view.getId()) {
            // Collects checked layers; while a search filter is active only the visible entries
            // count. E.g. items A (checked), B, C (checked) with filteredIndices [1, 2] confirm
            // only [C].
            case R.id.btn_add: { // Add selected Layers
                // Local copies keep the field values fixed for the rest of this branch.
                WfsFragmentListener listener = this.listener;
                if (listener != null) {
                    ServerSettings service = this.service;
                    PageEntries adapter = getAdapter();
                    ArrayList<TableInfo> layers;
                    if (adapter.filteredIndices == null) {
                        layers = new ArrayList<>();
                        for (int i = 0, k = adapter.items.size(); i < k; i++) {
                            PageEntries.PageEntry entry = adapter.items.get(i);
                            if (entry.checked) {
                                layers.add(entry.layer);
                            }
                        }
                    } else {
                        int k = adapter.filteredIndices.size();
                        layers = new ArrayList<>(k);
                        for (int i = 0; i < k; i++) {
                            PageEntries.PageEntry entry = adapter.items.get(adapter.filteredIndices.get(i));
                            if (entry.checked) {
                                layers.add(entry.layer);
                            }
                        }
                    }
                    listener.onLayersConfirmed(service, layers);
                }
                break;
            }
            // The pending id is cleared before cancelling, so any later callback carrying the same
            // id finds no match in endRequest and changes nothing.
            case R.id.btn_cancel: { // Cancel request
                if (hasPendingRequest()) {
                    int requestId = pendingRequestId;
                    endRequest(requestId);
                    RequestManager.cancel(requestId);
                }
                break;
            }
            // Uses the cached table structure when present; otherwise it requests the type
            // description, unless another request is pending, and shows the dialog from the
            // callback.
            case R.id.btn_cols: { // Column list
                if (hasSelectedLayer()) {
                    // Captured as final so the callback compares against the layer that was
                    // selected when the button was pressed, not a later selection.
                    final TableInfo selectedLayer = this.selectedLayer;
                    TableStruct tableInfo = FeatureCache.getLayerInfo(service.key, selectedLayer.fullName);
                    if (tableInfo == null) {
                        if (!hasPendingRequest()) {
                            final String title = selectedLayer.getDisplayName();
                            final String key = service.key;
                            int requestId = TypeCache.requestType(service, selectedLayer, new TypeCache.PendingFilter() {
                                @Override
                                public boolean matches(String serverKey, TableInfo layer, String typeName, Column[] columns, String errorMessage, int requestId) {
                                    // Ends the request before checking that the result matches, so
                                    // the UI unlocks even for a result about another server or
                                    // layer.
                                    endRequest(requestId);

                                    String tableName = layer.fullName;
                                    // Returns true only for the server key and layer this click
                                    // asked about; any other result returns false without showing
                                    // anything.
                                    if (serverKey.equals(key) && tableName.equals(selectedLayer.fullName)) {
                                        if (isAttached()) {
                                            TableStruct tableInfo = FeatureCache.getLayerInfo(serverKey, tableName);
                                            // The structure is read from FeatureCache again, so an
                                            // error with nothing cached shows only the error
                                            // dialog.
                                            if (tableInfo != null) {
                                                ColumnsDialog.showColumnsDialog(getFragmentManager(), 1, null, title, tableInfo);
                                            }
                                            if (errorMessage != null) {
                                                Dialogs.showDialogWithIcon(
                                                        getFragmentManager(),
                                                        getString(R.string.error),
                                                        getString(R.string.request) + ": DescribeFeatureTypeAdvanced" + Labels.lineSeparator +
                                                                getString(R.string.table) + ": " + title + Labels.lineSeparator +
                                                                getString(R.string.error) + ": " + errorMessage,
                                                        Labels.actionClose,
                                                        R.drawable.ic_error_black_36dp
                                                );
                                            }
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            // A negative id is never tracked, so the UI stays unlocked.
                            if (requestId >= 0) {
                                beginRequest(requestId);
                            }
                        }
                    } else {
                        // The cached path titles the dialog with the alias, while the request path
                        // uses getDisplayName.
                        ColumnsDialog.showColumnsDialog(getFragmentManager(), 1, null, selectedLayer.alias, tableInfo);
                    }
                }
                break;
            }
            // Clears the list selection, then asks for the capabilities with this fragment as the
            // filter, so the outcome arrives in matches.
            case R.id.btn_fetch: { // Load Layer list
                if (isAttached() && !hasPendingRequest()) {
                    PageEntries adapter = getAdapter();
                    adapter.selectLayer(null);

                    int requestId = CapabilityCache.requestCapabilities(service, this);
                    if (requestId >= 0) {
                        beginRequest(requestId);
                    }
                }
                break;
            }
            case R.id.btn_filter: { // Filter
                if (hasSelectedLayer()) {
                    final TableInfo selectedLayer = this.selectedLayer;
                    // Reuses the filter group saved for this service and layer, or starts from an
                    // empty one; the saved bounds are passed to the dialog together with it.
                    FilterGroup filterGroup = LookupCache.find(service.key, selectedLayer.fullName);
                    if (filterGroup == null) {
                        filterGroup = new FilterGroup();
                    }
                    final Bounds bounds = ResourceRegistry.find(service.key, selectedLayer.fullName);
                    final FilterGroup filterGroup2 = filterGroup;

                    TableStruct tableInfo = FeatureCache.getLayerInfo(service.key, selectedLayer.fullName);
                    if (tableInfo == null) {
                        if (!hasPendingRequest()) {
                            final String title = selectedLayer.getDisplayName();
                            final String key = service.key;
                            int requestId = TypeCache.requestType(service, selectedLayer, new TypeCache.PendingFilter() {
                                @Override
                                public boolean matches(String serverKey, TableInfo layer, String typeName, Column[] columns, String errorMessage, int requestId) {
                                    endRequest(requestId);

                                    String tableName = layer.fullName;
                                    if (serverKey.equals(key) && tableName.equals(selectedLayer.fullName)) {
                                        if (isAttached()) {
                                            TableStruct tableInfo = FeatureCache.getLayerInfo(serverKey, tableName);
                                            if (tableInfo != null) {
                                                FilterDialog.showFilterDialog(getFragmentManager(), 1, null, title, tableInfo, filterGroup2, bounds);
                                            }
                                            if (errorMessage != null) {
                                                Dialogs.showDialogWithIcon(
                                                        getFragmentManager(),
                                                        getString(R.string.error),
                                                        getString(R.string.request) + ": DescribeFeatureTypeAdvanced" + Labels.lineSeparator +
                                                                getString(R.string.table) + ": " + title + Labels.lineSeparator +
                                                                getString(R.string.error) + ": " + errorMessage,
                                                        Labels.actionClose,
                                                        R.drawable.ic_error_black_36dp
                                                );
                                            }
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            if (requestId >= 0) {
                                beginRequest(requestId);
                            }
                        }
                    } else {
                        FilterDialog.showFilterDialog(getFragmentManager(), 1, null, selectedLayer.alias, tableInfo, filterGroup2, bounds);
                    }
                }
                break;
            }
            // Asks for the matched count from offset 0 with the row count from AppSettings; the
            // returned id is not kept, since the state listener locks and unlocks the UI itself.
            case R.id.btn_hits: { // Hits Request
                if (isAttached() && !hasPendingRequest()) {
                    TableInfo selectedLayer = this.selectedLayer;
                    if (selectedLayer != null) {
                        int offset = 0;
                        int count = AppSettings.listRowCount;
                        FilterGroup filterGroup = LookupCache.find(service.key, selectedLayer.fullName);
                        Bounds bounds = ResourceRegistry.find(service.key, selectedLayer.fullName);
                        HitsRequest.requestHits(service, selectedLayer, filterGroup, bounds, offset, count, new RequestManager.StateListener<MatchedCountParser>() {
                            @Override
                            public void onStateChanged(int state, int oldState, RequestManager.Request<MatchedCountParser> request) {
                                if (isAttached()) {
                                    // The task's id is the one passed to beginRequest, so later
                                    // states can end exactly this request.
                                    int requestId = request.task.taskId;
                                    // States 1 and 2 lock the UI unless oldState is 1. State 3
                                    // unlocks and shows the matched count only when it is
                                    // non-negative. State 4 unlocks silently. State 5 unlocks and
                                    // shows the request's message.
                                    switch (state) {
                                        case 1:
                                        case 2: {
                                            if (oldState != 1) {
                                                beginRequest(requestId);
                                            }
                                            break;
                                        }
                                        case 3: {
                                            endRequest(requestId);
                                            // A negative matched count ends the request without
                                            // showing any dialog.
                                            long count = request.task.handler.matchedCount;
                                            if (count >= 0) {
                                                Dialogs.showDialogWithIcon(getFragmentManager(), getString(R.string.message_hits), String.valueOf(count), Labels.actionClose, 0);
                                            }
                                            break;
                                        }
                                        case 4: {
                                            endRequest(requestId);
                                            break;
                                        }
                                        case 5: {
                                            endRequest(requestId);
                                            Dialogs.showSnackbar(getView(), request.message);
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            }
            // Opens the sort dialog with the sort saved for this layer, or a new TableSort when
            // none is saved.
            case R.id.btn_order: { // Show Order dialog
                if (hasSelectedLayer()) {
                    final TableInfo selectedLayer = this.selectedLayer;
                    TableSort tableSort = SortCache.find(service.key, selectedLayer.fullName);
                    if (tableSort == null) {
                        tableSort = new TableSort();
                    }
                    final TableSort tableSort2 = tableSort;

                    TableStruct tableInfo = FeatureCache.getLayerInfo(service.key, selectedLayer.fullName);
                    if (tableInfo == null) {
                        if (!hasPendingRequest()) {
                            final String title = selectedLayer.getDisplayName();
                            final String key = service.key;
                            int requestId = TypeCache.requestType(service, selectedLayer, new TypeCache.PendingFilter() {
                                @Override
                                public boolean matches(String serverKey, TableInfo layer, String typeName, Column[] columns, String errorMessage, int requestId) {
                                    endRequest(requestId);

                                    String tableName = layer.fullName;
                                    if (serverKey.equals(key) && tableName.equals(selectedLayer.fullName)) {
                                        if (isAttached()) {
                                            TableStruct tableInfo = FeatureCache.getLayerInfo(serverKey, tableName);
                                            if (tableInfo != null) {
                                                SortDialog.showDialog(getFragmentManager(), title, tableInfo, tableSort2);
                                            }
                                            if (errorMessage != null) {
                                                Dialogs.showDialogWithIcon(
                                                        getFragmentManager(),
                                                        getString(R.string.error),
                                                        getString(R.string.request) + ": DescribeFeatureTypeAdvanced" + Labels.lineSeparator +
                                                                getString(R.string.table) + ": " + title + Labels.lineSeparator +
                                                                getString(R.string.error) + ": " + errorMessage,
                                                        Labels.actionClose,
                                                        R.drawable.ic_error_black_36dp
                                                );
                                            }
                                        }
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            if (requestId >= 0) {
                                beginRequest(requestId);
                            }
                        }
                    } else {
                        SortDialog.showDialog(getFragmentManager(), selectedLayer.alias, tableInfo, tableSort2);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity; its server is read here because onCreateView needs
        // service.key.
        service = ((MainActivity) getActivity()).server;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With setRetainInstance the fragment outlives a configuration change, so the inflated
        // view and all listeners set below are reused as they are.
        if (rootView != null) {
            return rootView;
        }

        View v = rootView = inflater.inflate(R.layout.fragment_wfs, container, false);
        // Makes the root consume touches so they do not fall through to views underneath.
        v.setClickable(true);

        // init Listeners & Filters
        final TextView titleView = v.findViewById(R.id.title);
        this.singleCharFilter = new ResultFilter() {
            @Override
            public void filter(String query, ArrayList<Integer> result, ArrayList<PageEntries.PageEntry> list) {
                // Walks backwards so removing position i never shifts positions still to be
                // checked; e.g. with [0, 1, 2], removing index 1 leaves index 0 unaffected.
                for (int i = result.size() - 1; i >= 0; i--) {
                    if (list.get(result.get(i)).layer.getDisplayName().startsWith(query)) {
                        continue;
                    }
                    result.remove(i);
                }
            }
        };

        this.multiCharFilter = new ResultFilter() {
            @Override
            public void filter(String query, ArrayList<Integer> result, ArrayList<PageEntries.PageEntry> list) {
                for (int i = result.size() - 1; i >= 0; i--) {
                    if (list.get(result.get(i)).layer.getDisplayName().contains(query)) {
                        continue;
                    }
                    result.remove(i);
                }
            }
        };

        // init search bar
        SearchView searchView = v.findViewById(R.id.search);
        searchView.setIconifiedByDefault(true);
        // The title is hidden while the search field is open and restored on close, which also
        // drops the filter and shows every item.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleView.setVisibility(View.INVISIBLE);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                titleView.setVisibility(View.VISIBLE);
                PageEntries adapter = getAdapter();
                adapter.applyFilter(null);
                adapter.notifyDataSetChanged();
                // Returning false lets the SearchView run its default collapse.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                filterByQuery(s);
                getAdapter().notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                filterByQuery(s);
                getAdapter().notifyDataSetChanged();
                return false;
            }
        });

        // init bar1
        toolsBar = v.findViewById(R.id.bar1);
        toolsBar.findViewById(R.id.btn_cols).setOnClickListener(this);
        toolsBar.findViewById(R.id.btn_filter).setOnClickListener(this);
        toolsBar.findViewById(R.id.btn_order).setOnClickListener(this);

        // init bar2
        recordsBar = v.findViewById(R.id.bar2);
        final Spinner spinner = recordsBar.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.array_num_of_records, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        // The selection listener is attached only on the first touch, so the programmatic
        // setSelection below does not fire onItemSelected; the touch listener then removes itself.
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                spinner.setOnTouchListener(null);
                spinner.setOnItemSelectedListener(WfsFragment.this);
                return false;
            }
        });

        int index;
        // The last spinner entry is the manual entry; all others are compared with the saved row
        // count as strings. E.g. with entries "10", "50", manual and a count of 50, index becomes
        // 1, while 30 or a negative count falls to the manual index 2.
        int offset = spinnerAdapter.getCount() - 1;
        int rowCount = AppSettings.listRowCount;
        if (rowCount >= 0) {
            String tmp = String.valueOf(rowCount);
            for (index = 0; index < offset && !Objects.equals(spinnerAdapter.getItem(index), tmp); ++index) {
                // do nothing
            }
        } else {
            index = offset;
        }

        countLabel = recordsBar.findViewById(R.id.txt2);
        // The count label is shown only when the manual entry is selected, because the other
        // entries display their own value.
        if (index == offset) {
            setCountText(AppSettings.listRowCount);
        } else {
            countLabel.setVisibility(View.GONE);
        }
        spinner.setSelection(index);

        // init progress layer
        progressLayout = v.findViewById(R.id.progress_layout);
        progressLayout.setOnClickListener(this);
        progressLayout.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // init bar3
        actionBar = v.findViewById(R.id.bar3);
        actionBar.findViewById(R.id.btn_add).setOnClickListener(this);
        hitsButton = actionBar.findViewById(R.id.btn_hits);
        hitsButton.setOnClickListener(this);

        // init list
        listView = v.findViewById(R.id.list);
        boolean hasSavedState = savedInstanceState != null;

        // build the entries from cached layers when none are stored for this service yet
        ItemCache itemCache = ItemCache.getInstance();
        String key = service.key;
        // Entries are built from the cached layer list only when ItemCache has none for this key;
        // null layers are skipped, and a missing layer list gives an empty list.
        ArrayList<PageEntries.PageEntry> entries = itemCache.cache.get(key);
        if (entries == null) {
            ArrayList<TableInfo> layers = CapabilityCache.getLayerList(key);
            entries = new ArrayList<>();
            if (layers != null) {
                for (int i = 0, k = layers.size(); i < k; i++) {
                    TableInfo layer = layers.get(i);
                    if (layer != null) {
                        entries.add(new PageEntries.PageEntry(layer));
                    }
                }
            }
            // The new list is stored and any registered result listener is told about it at once.
            itemCache.cache.put(key, entries);
            if (itemCache.listener != null) {
                itemCache.listener.onResult(key, entries);
            }
        }

        // Check states are reset only on a fresh start, so entries restored after a configuration
        // change keep their checks.
        if (!hasSavedState) {
            updateItemStates(entries);
        }
        listView.setAdapter(new PageEntries(listView, entries, this, service.key));

        // init fetch button
        fetchButton = v.findViewById(R.id.btn_fetch);
        fetchButton.setOnClickListener(this);

        // update UI
        setSelectedLayer(null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clears the ItemCache listener whatever it holds at this point.
        ItemCache.getInstance().listener = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here isAttached is false, so late request callbacks leave the UI untouched.
        listener = null;
    }

    // AdapterView.OnItemSelectedListener

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The last entry means manual entry: it shows the current row count and opens
        // RowCountDialog. Any other entry must be a decimal string, which Integer.valueOf parses
        // and which is saved at once; e.g. "50" saves 50.
        boolean isManualEntry = i == adapterView.getCount() - 1;
        int value = isManualEntry ? AppSettings.listRowCount : Integer.valueOf((String) adapterView.getSelectedItem());

        // Uses INVISIBLE here, whereas onCreateView uses GONE, so once a selection happens the
        // hidden label keeps its space.
        countLabel.setVisibility(isManualEntry ? View.VISIBLE : View.INVISIBLE);
        if (isManualEntry) {
            setCountText(value);
            RowCountDialog.showDialog(getFragmentManager(), 1, null, getResources().getString(R.string.title_row_count_layers), value);
        } else {
            AppSettings.setListRowCount(value);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
