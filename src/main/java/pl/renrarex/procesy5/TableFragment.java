/*
 * Shows one layer's records as a paged table and connects the table's controls to the layer model.
 * setSource binds a view slot: it moves the change and bind listeners onto the slot's
 * TimelineModel, gives the TableViewer the slot's selected Pageable, and refreshes the spinner,
 * labels and options menu. Paging up or down asks the Pageable for a window. An empty window is
 * redrawn locally; otherwise rows are fetched from the server under a row lock and merged into the
 * model. Constructor arguments pass through App's object store, keyed by the fragment's hashCode,
 * and are bound once the viewer knows its size.
 */
package pl.renrarex.procesy5;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.LinearCursor;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.PagedCursor;
import pl.renrarex.procesy5.model.PagedResults;
import pl.renrarex.procesy5.model.Selection;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.model.ViewManager;
import pl.renrarex.procesy5.dialog.ColumnsDialog;
import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.dialog.FormDialog;
import pl.renrarex.procesy5.dialog.RowCountDialog;
import pl.renrarex.procesy5.dialog.SortDialog;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.layers.FeatureLoader;
import pl.renrarex.procesy5.layers.WfsTransaction;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.CustomHorizontalScroll;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.view.TableColumnSizer;
import pl.renrarex.procesy5.view.TableViewer;
import pl.renrarex.procesy5.wfs.TransactionResponseParser;

public final class TableFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, WfsTransaction.SyncListener, ViewManager.SlotListener, TimelineModel.ChangeListener, TimelineModel.BindListener, TableViewer.TableListener {

    /**
     * The model bound by setSource, or null when there is no slot or the slot has no cursorQuery.
     * Bind and change listener registration always follows this field.
     */
    TimelineModel layer;
    /**
     * Assigned in onCreateView, so it is null before the view exists. That is why most handlers
     * check it first.
     */
    TableViewer tableViewer = null;
    /**
     * The slot whose selected view feeds the table. setSource sets it to null whenever layer is
     * null, so the two are bound or unbound together.
     */
    ViewManager.ViewSlot layerSource;
    /**
     * pendingSave is set by onSaveInstanceState, cleared by onPause, and read by onDestroy.
     * hasFilter and hasSort remember which menu icon is showing. ignoreSelection swallows the
     * spinner callback caused by setSpinnerItems.
     */
    private boolean pendingSave = false, hasFilter = false, hasSort = false, ignoreSelection = false;
    /**
     * Set by both onAttach overloads and cleared first in onDetach. Asynchronous result callbacks
     * and updateLockedViews check it before touching views.
     */
    boolean attached = false;
    /**
     * Request id of the pending server request, or -1 when there is none. Only one lock exists at
     * a time, because lockRow ignores new ids while a lock is held.
     */
    private int lockedRow = -1;
    private TextView countLabel, rowCountText, titleText = null;
    Spinner viewSpinner;
    private ImageButton navLeftButton, navRightButton, upButton, downButton;
    private Button countButton, editButton, deleteButton, restoreButton, mapButton;
    private FrameLayout menuPanel;
    private ViewGroup progressLayout;
    public CustomHorizontalScroll scrollView;
    /**
     * Raised around notifyChange plus goFirst or goLast in the load callbacks. Any refreshTable
     * triggered in between does nothing, and the callback then refreshes once when the page is
     * final.
     */
    boolean suppressRefresh = false;

    /**
     * Loaded once at class initialisation. btn_restore compares the restore button's current text
     * against the two restore labels to pick its action, so the text set in onSelectionChanged
     * must be exactly these strings.
     */
    private static final String restoreLabel, restoreDeleteLabel, rowCountLabel, hitsLabel;
    static {
        // App.instance must already be set when the class is first used, or this initialiser
        // fails.
        App app = App.instance;
        restoreLabel = app.getString(R.string.action_restore);
        restoreDeleteLabel = app.getString(R.string.action_restore_delete);
        rowCountLabel = app.getString(R.string.label_table_rowcount);
        hitsLabel = app.getString(R.string.label_table_hits);
    }

    /**
     * The arguments Bundle holds only an int key. The TableArgs, whose slot is not stored in the
     * Bundle, goes into App's object store under the fragment's hashCode. For example, hashCode
     * 12345 gives the Bundle "TABLE"=12345 and the store entry 12345 -> TableArgs(index, source).
     * restoreState takes the entry back later.
     */
    public static TableFragment newInstance(ViewManager.ViewSlot source, int index) {
        TableFragment tableFragment = new TableFragment();
        Bundle bundle = new Bundle();
        tableFragment.setArguments(bundle);
        int key = tableFragment.hashCode();
        bundle.putInt("TABLE", key);
        App.instance.putObject(key, new TableArgs(index, source));
        return tableFragment;
    }

    /**
     * Only the first id wins. If a second id arrives while locked, it is ignored, and unlockRow
     * with that second id will not clear the lock.
     */
    private void lockRow(int recId) {
        if (lockedRow == -1) {
            lockedRow = recId;
            updateLockedViews();
        }
    }

    /**
     * Carries the record index to reselect and the slot to bind. onDestroy stores index -1 when no
     * viewer exists, and setSource then selects nothing.
     */
    private static final class TableArgs {
        final int index;
        final ViewManager.ViewSlot source;
        private TableArgs(int index, ViewManager.ViewSlot source) {
            this.index = index;
            this.source = source;
        }
    }

    /**
     * takeObject removes the stored entry, so binding happens at most once per stored TableArgs.
     * If the key is missing or the entry was already taken, the table stays unbound. It is called
     * from onViewResized while the viewer has no provider, and from onActivityCreated once the
     * size is known.
     */
    private void restoreState(Bundle args) {
        if (args != null && args.containsKey("TABLE")) {
            Object stored = App.instance.takeObject(args.getInt("TABLE"));
            if (stored != null) {
                TableArgs tableArgs = (TableArgs) stored;
                setSource(tableArgs.source, tableArgs.index);
            }
        }
    }

    /**
     * Removes the four table items. Each one is looked up first, so the call works whether or not
     * they were ever added.
     */
    private static void removeTableMenuItems(Menu menu) {
        if (menu.findItem(R.id.menu_add_row) != null)
            menu.removeItem(R.id.menu_add_row);
        if (menu.findItem(R.id.menu_cols) != null)
            menu.removeItem(R.id.menu_cols);
        if (menu.findItem(R.id.menu_filter) != null)
            menu.removeItem(R.id.menu_filter);
        if (menu.findItem(R.id.menu_sort) != null)
            menu.removeItem(R.id.menu_sort);
    }

    private static String jsStringContent(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+2028 and U+2029 are line terminators in JavaScript source, so they are escaped
            // like the control characters below 0x20.
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The enabled flag drives the left arrow and visible drives the right arrow. INVISIBLE keeps
     * their layout space. The null check covers calls made before onCreateView.
     */
    private void updateNavButtons(Dialogs.DialogFlags flags) {
        if (navLeftButton != null) {
            navLeftButton.setVisibility(flags.enabled ? View.VISIBLE : View.INVISIBLE);
            navRightButton.setVisibility(flags.visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * ignoreSelection is raised before the adapter is replaced, so the onItemSelected that
     * setAdapter or setSelection triggers is not treated as a user choice. A null array gives an
     * empty adapter. The selection is set only when it differs from the current position.
     */
    private void setSpinnerItems(Pageable[] arr, int n) {
        ignoreSelection = true;
        ArrayAdapter<Pageable> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, arr != null ? arr : new Pageable[0]);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        viewSpinner.setAdapter(adapter);
        if (n != viewSpinner.getSelectedItemPosition())
            viewSpinner.setSelection(n);
    }

    /**
     * Clears the lock only for the matching id, so a result for some other request leaves the
     * current lock in place.
     */
    final void unlockRow(int recId) {
        if (recId == lockedRow) {
            lockedRow = -1;
            updateLockedViews();
        }
    }

    private boolean isRowLocked() {
        return lockedRow >= 0;
    }

    /**
     * Clears the lock and refreshes the views first, then cancels the request with the same id.
     * Used by the progress panel's cancel button and by onDestroy.
     */
    private void cancelRowLock() {
        if (isRowLocked()) {
            int n = lockedRow;
            unlockRow(n);
            RequestManager.cancel(n);
        }
    }

    /**
     * The selected view of the bound slot, or null when nothing is bound.
     */
    private Pageable currentProvider() {
        return layerSource != null ? layerSource.getSelectedView() : null;
    }

    /**
     * While locked, it shows the progress panel, disables the spinner and paging arrows, hides the
     * count controls, and closes an open record menu. When not attached it does nothing, because
     * the views may not exist.
     */
    private void updateLockedViews() {
        if (attached) {
            boolean locked = isRowLocked();
            progressLayout.setVisibility(locked ? View.VISIBLE : View.GONE);
            viewSpinner.setEnabled(!locked);
            upButton.setEnabled(!locked);
            downButton.setEnabled(!locked);
            countButton.setVisibility(locked ? View.GONE : View.VISIBLE);
            countLabel.setVisibility(locked ? View.GONE : View.VISIBLE);
            if (locked && menuPanel.getVisibility() == View.VISIBLE)
                menuPanel.setVisibility(View.GONE);
        }
    }

    /**
     * If the viewer already has a provider, a new size only needs column breaks recomputed for the
     * new width. Otherwise this is the first known size, and the deferred arguments are bound now.
     */
    @Override
    public void onViewResized () {
        if (tableViewer != null) {
            if (tableViewer.provider != null)
                tableViewer.computeColumnBreaks();
            else
                restoreState(getArguments());
        }
    }

    /**
     * Called with the id of a request that has been queued. Locking it disables navigation until
     * the matching onResult arrives.
     */
    @Override
    public void onStored(int recId) {
        lockRow(recId);
    }

    /**
     * Opens the record form only for LinearCursor or PagedResults providers, and only when a
     * record is selected. It passes the provider and the viewer's selected record index, so the
     * form reads the row through the same provider.
     */
    private void editSelectedRecord() {
        if (tableViewer != null) {
            int index = tableViewer.getSelectedRecordIndex();
            if (index >= 0) {
                Pageable provider = currentProvider();
                if (provider instanceof LinearCursor || provider instanceof PagedResults) {
                    TimelineModel layer = provider.getQuery();
                    TableStruct ts = layer.columns;
                    FormDialog.newInstance(getFragmentManager(), layer.layerId, layer.pattern, ts, provider, index, null);
                }
            }
        }
    }

    /**
     * Activation while a request is pending is ignored, so no form opens over a row being loaded
     * or synchronised.
     */
    @Override
    public void onRecordActivated() {
        if (!isRowLocked())
            editSelectedRecord();
    }

    /**
     * Builds "label: count", and for a LinearCursor whose layer is ready also appends the hits
     * from scrollState.limit, for example "Rows: 50, Hits: 1200". With no provider the line is
     * hidden. Visibility is changed only when it differs.
     */
    private void updateRowCountLabel() {
        Pageable provider = tableViewer == null ? null : tableViewer.getProvider();
        int vis = View.GONE;
        if (provider != null) {
            String text = String.format("%s: %s", rowCountLabel, provider.getCount());
            if (provider instanceof LinearCursor) {
                TimelineModel layer = provider.getQuery();
                if (layer.ready) {
                    text += String.format(", %s: %s", hitsLabel, layer.scrollState.limit);
                }
            }
            rowCountText.setText(text);
            vis = View.VISIBLE;
        }
        if (rowCountText.getVisibility() != vis)
            rowCountText.setVisibility(vis);
    }

    /**
     * The arrows use INVISIBLE rather than GONE so the panel does not reflow at the first or last
     * page. With offset 20 and 10 page rows the label reads "20-29 (10)". A negative page-row
     * count falls back to the total count, and a count of 0 gives "20-20 (0)".
     */
    private void updateRangeLabel() {
        Pageable provider = tableViewer == null ? null : tableViewer.getProvider();
        int vis = provider != null && !provider.isFirstPage() ? View.VISIBLE : View.INVISIBLE;
        if (upButton.getVisibility() != vis)
            upButton.setVisibility(vis);
        vis = provider != null && !provider.isLastPage() ? View.VISIBLE : View.INVISIBLE;
        if (downButton.getVisibility() != vis)
            downButton.setVisibility(vis);
        if (provider == null)
            countLabel.setText("0");
        else {
            int offset = provider.getOffset(), count = provider.getPageRows(), limit;
            if (count < 0)
                count = provider.getCount();
            limit = offset + (count != 0 ? count - 1 : 0);
            countLabel.setText(String.format("%d-%d (%d)", offset, limit, count));
        }
        countButton.setText(Dialogs.formatCount(AppSettings.tableRowCount));
    }

    /**
     * For a valid selection it fills the record menu. Edit shows for LinearCursor and
     * PagedResults. Restore shows for LinearCursor rows whose state is pinned or marked. Delete is
     * hidden for pinned rows. Map shows only when the first visible column holds text. A valid
     * flag with no provider is downgraded to invalid. Nothing changes while a row is locked.
     */
    @Override
    public void onSelectionChanged(boolean valid, int index) {
        if (!isRowLocked() && tableViewer != null) {
            if (valid) {
                Pageable provider = currentProvider();
                if (provider != null) {
                    int vis;
                    vis = provider instanceof LinearCursor || provider instanceof PagedResults ? View.VISIBLE : View.GONE;
                    if (editButton.getVisibility() != vis)
                        editButton.setVisibility(vis);
                    vis = View.GONE;
                    if (provider instanceof LinearCursor) {
                        TimelineModel.RowState state = provider.getQuery().getRowState(index);
                        if (state != null) {
                            if (state.pinned) {
                                // This text is read back by btn_restore to choose between
                                // restore-delete and plain restore, so the label and the action
                                // stay tied together.
                                restoreButton.setText(restoreDeleteLabel);
                                restoreButton.requestLayout();
                                vis = View.VISIBLE;
                            } else if (state.marked) {
                                restoreButton.setText(restoreLabel);
                                restoreButton.requestLayout();
                                vis = View.VISIBLE;
                            }
                        }
                    }
                    restoreButton.setVisibility(vis);
                    if (provider instanceof LinearCursor) {
                        TimelineModel.RowState state = provider.getQuery().getRowState(index);
                        vis = state == null || !state.pinned ? View.VISIBLE : View.GONE;
                    } else
                        vis = provider instanceof PagedResults ? View.VISIBLE : View.GONE;
                    if (deleteButton.getVisibility() != vis)
                        deleteButton.setVisibility(vis);
                    String url = null;
                    // vis is reused to hold the first visible column index, which is then used
                    // directly as a position in the row array.
                    vis = layer.getFirstVisibleIndex();
                    if (vis >= 0) {
                        String[] record = provider.getRow(index);
                        if (record != null)
                            url = record[vis];
                    }
                    mapButton.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
                } else
                    valid = false;
            }
            // The bottom panel is made INVISIBLE, not GONE, while the record menu is up, so the
            // layout keeps its height. The two panels always show opposite states.
            getView().findViewById(R.id.bottom_panel).setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
            menuPanel.setVisibility(valid ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Column navigation state changed, so the arrow buttons are synced with the viewer's flags.
     */
    @Override
    public void onColumnsChanged() {
        if (tableViewer != null)
            updateNavButtons(tableViewer.getColumnsNav());
    }

    /**
     * The contains check avoids registering twice when the activity is recreated. If the viewer is
     * already sized, binding happens now from saved state or the arguments. Otherwise the saved
     * key is copied into the arguments, so restoreState in onViewResized finds the key written by
     * onSaveInstanceState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity = (MainActivity) getActivity();
        ViewManager manager = activity.layerAdapter.filterState;
        List<ViewManager.SlotListener> listeners = manager.listeners;
        if (!listeners.contains(this))
            listeners.add(this);
        activity.invalidateOptionsMenu();
        if (tableViewer != null && tableViewer.sizeKnown)
            restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
        else if (savedInstanceState != null) {
            Bundle args = getArguments();
            if (args != null && savedInstanceState.containsKey("TABLE"))
                args.putInt("TABLE", savedInstanceState.getInt("TABLE"));
        }
    }

    /**
     * Needed so the platform calls onCreateOptionsMenu and onPrepareOptionsMenu for this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The map item starts hidden; onPrepareOptionsMenu later shows it when the selected view is
     * not a PagedCursor.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.menu_show_map);
        if (menuItem != null)
            menuItem.setVisible(false);
    }

    /**
     * AppSettings.tabHScroll picks one of two layouts. Without it, the viewer sits directly under
     * stub1. With it, the viewer lives inside a CustomHorizontalScroll that forwards scroll
     * offsets and keeps the viewer at least as large as itself. All buttons except progress-cancel
     * route to onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_table, container, false);
        if (!AppSettings.tabHScroll) {
            rootView.findViewById(R.id.stub1).setVisibility(View.VISIBLE);
            tableViewer = (TableViewer)rootView.findViewById(R.id.table_viewer);
        }
        else {
            rootView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
            final CustomHorizontalScroll scroll = (CustomHorizontalScroll) rootView.findViewById(R.id.scroll);
            tableViewer = (TableViewer)scroll.findViewById(R.id.table_viewer);
            scrollView = scroll;
            // The viewer draws its own content shifted by scrollX rather than being moved by the
            // scroll container, so each scroll needs a redraw.
            scroll.setScrollListener(new CustomHorizontalScroll.ScrollListener() {
                @Override
                public void onScrolled(int scrollX) {
                    tableViewer.setScrollLeft(scrollX);
                    tableViewer.invalidate();
                }
            });
            scroll.setSizeListener(new CustomHorizontalScroll.SizeListener() {
                @Override
                public void onSizeChanged(int width, int height) {
                    tableViewer.setMinimumWidth(width);
                    tableViewer.setMinimumHeight(height);
                    tableViewer.requestLayout();
                }
            });
            // A one-shot listener that removes itself on its first call. It sizes the viewer to
            // the scroll's first measured width and height, before any size-change callback may
            // have fired.
            scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                    int width = scroll.getWidth();
                    int height = scroll.getHeight();
                    tableViewer.setMinimumWidth(width);
                    tableViewer.setMinimumHeight(height);
                    return true;
                }
            });
        }
        tableViewer.setTableListener(this);
        View titleContainer = rootView.findViewById(R.id.title_container);
        titleText = (TextView) titleContainer.findViewById(R.id.title);
        rowCountText = (TextView) titleContainer.findViewById(R.id.rowcount);

        viewSpinner = (Spinner) rootView.findViewById(R.id.spinner_table_view);
        viewSpinner.setOnItemSelectedListener(this);

        // The progress panel's cancel button drops the lock and cancels the pending request.
        progressLayout = (ViewGroup) rootView.findViewById(R.id.progress_layout);
        ((Button)progressLayout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cancelRowLock();
            }
        });

        navLeftButton = (ImageButton) rootView.findViewById(R.id.btn_nav_left);
        navLeftButton.setOnClickListener(this);
        navRightButton = (ImageButton) rootView.findViewById(R.id.btn_nav_right);
        navRightButton.setOnClickListener(this);

        Activity activity = getActivity();

        menuPanel = (FrameLayout) rootView.findViewById(R.id.menu);
        editButton = (Button) menuPanel.findViewById(R.id.btn_edit);
        editButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.ic_edit_black_36dp), null, null);
        editButton.setOnClickListener(this);
        deleteButton = (Button) menuPanel.findViewById(R.id.btn_delete);
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.ic_delete_black_36dp), null, null);
        deleteButton.setOnClickListener(this);
        restoreButton = (Button) menuPanel.findViewById(R.id.btn_restore);
        restoreButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.ic_settings_backup_restore_black_36dp), null, null);
        restoreButton.setOnClickListener(this);
        mapButton = (Button) menuPanel.findViewById(R.id.btn_map);
        mapButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(activity, R.drawable.ic_location_on_black_36dp), null, null);
        mapButton.setOnClickListener(this);

        View panelView = rootView.findViewById(R.id.bottom_panel);
        countButton = (Button) panelView.findViewById(R.id.btn);
        countButton.setOnClickListener(this);
        upButton = (ImageButton) panelView.findViewById(R.id.btn_up);
        upButton.setOnClickListener(this);
        downButton = (ImageButton) panelView.findViewById(R.id.btn_down);
        downButton.setOnClickListener(this);

        countLabel = (TextView) panelView.findViewById(R.id.name);
        countLabel.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int n;
        switch (view.getId()) {
            // Opens the row count dialog for the table, preset with AppSettings.tableRowCount;
            // updateRangeLabel shows that value on this button.
            case R.id.btn:
                RowCountDialog.showDialog(getFragmentManager(), 3, null,
                        getResources().getString(R.string.title_row_count_table), AppSettings.tableRowCount);
                break;
            // Builds a feature id from the layer id, the label of the first visible column, and
            // the record's id field. It runs fitGeom on the map and switches to it. It then
            // registers a PendingAction that, once done, unregisters itself and reopens this table
            // at the same slot view and record index captured at click time.
            case R.id.btn_map: {
                MapFragment mapFragment;
                Pageable provider = layerSource != null ? layerSource.getSelectedView() : null;
                if (provider != null && tableViewer != null) {
                    int index = tableViewer.getSelectedRecordIndex();
                    if (index >= 0) {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null && (mapFragment = mainActivity.getMapFragment()) != null) {
                            TimelineModel timelineModel = layer;
                            int firstVisibleIndex = timelineModel.getFirstVisibleIndex();
                            if (firstVisibleIndex >= 0) {
                                Column column = null;
                                TableStruct columns = timelineModel.columns;
                                // The first visible position maps through sortedIndices to the
                                // real column, so it is checked against that array's length first.
                                if (firstVisibleIndex >= 0 && firstVisibleIndex < columns.sortedIndices.length)
                                    column = columns.columns[columns.sortedIndices[firstVisibleIndex]];
                                if (column != null) {
                                    String[] record = provider.getRow(index);
                                    if (record != null) {
                                        String url = Feature.buildId(timelineModel.layerId, column.label, record[columns.idIndex]);
                                        // layerId is concatenated as a number. The feature id is
                                        // escaped with jsStringContent because it sits inside
                                        // single quotes in the script.
                                        String expression = "p5.EditorApp.layers.fitGeom(" + timelineModel.layerId + ",'" + jsStringContent(url) + "');";
                                        mapFragment.runScript(expression);
                                        mainActivity.showMap();
                                        int viewIndex = layerSource.selected;
                                        // The callback holds its activity through
                                        // activityAttached. It is called right before registration
                                        // so that onActionDone always has an activity to use.
                                        MainActivity.PendingAction cb = new MainActivity.PendingAction() {
                                            private MainActivity activity;
                                            @Override
                                            public void onActionDone() {
                                                activity.setPendingAction(this, false);
                                                activity.showTableRecord(timelineModel, viewIndex, index);
                                            }
                                            @Override public void activityAttached(MainActivity mainActivity) {
                                                this.activity = mainActivity;
                                            }
                                        };
                                        cb.activityAttached(mainActivity);
                                        mainActivity.setPendingAction(cb, true);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case R.id.btn_edit:
                editSelectedRecord();
                break;
            // Moves to the previous page. A server load is started only for a LinearCursor with no
            // pending request; other windowed cases do nothing.
            case R.id.btn_up: {
                if (tableViewer != null) {
                    Pageable provider = currentProvider();
                    if (provider != null) {
                        TimelineModel layer = provider.getQuery();
                        // A null window, or one of length 0, means the page can be shown locally.
                        // Otherwise the window is a range that must be fetched from the server.
                        TimelineModel.Window window = provider.goPrevious();
                        if (window == null || window.length == 0)
                            refreshTable();
                        else if (provider instanceof LinearCursor && !isRowLocked()) {
                            MainActivity activity = (MainActivity) getActivity();
                            ServerSettings settings = ((MainActivity) getActivity()).getServerSettings(layer);
                            // Loads window.length rows starting at window.start. onStored locks
                            // the row with the request id, and onResult unlocks the same id.
                            activity.services.loader.loadFeatures(settings, layer, window.start, window.length, layer.getScrollOffset(), layer.fallbackBounds, new FeatureLoader.LoadListener() {
                                @Override public void onStored(int recId) {
                                    lockRow(recId);
                                }
                                // Ignored after detach. On success the rows are merged at offset.
                                // If that yields a selection, the model is notified with refresh
                                // suppressed, the provider moves to its first page, the table
                                // refreshes once, and merged records are shown on the map. On
                                // failure a snackbar shows the message.
                                @Override public void onResult(boolean ok, int recId, TimelineModel layer, ArrayList<String[]> rows, int offset, int matchedCount, Bounds bounds, String message) {
                                    if (attached) {
                                        unlockRow(recId);
                                        TimelineModel layer1 = provider.getQuery();
                                        if (ok) {
                                            Selection selection = layer1.mergeRange(rows, offset, 0, false);
                                            if (selection != null) {
                                                suppressRefresh = true;
                                                layer1.notifyChange();
                                                // The page move happens while refresh is still
                                                // suppressed, so the one refreshTable below draws
                                                // the final page.
                                                provider.goFirst();
                                                suppressRefresh = false;
                                                refreshTable();
                                                if (selection.hasRecords()) {
                                                    MainActivity mainActivity = (MainActivity) getActivity();
                                                    if (mainActivity != null) {
                                                        MapFragment mapFragment = mainActivity.getMapFragment();
                                                        if (mapFragment != null) {
                                                            mapFragment.showRecords(layer1.layerId, selection.records, false);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            Dialogs.showSnackbar(getView(), getString(R.string.error_layer_load) + (message == null ? "" : ": " + message));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }
            // Mirrors btn_up for the next page: goNext supplies the window, and after a successful
            // merge the provider moves to its last page.
            case R.id.btn_down: {
                if (tableViewer != null) {
                    Pageable provider = currentProvider();
                    if (provider != null) {
                        TimelineModel layer = provider.getQuery();
                        TimelineModel.Window window = provider.goNext();
                        if (window == null || window.length == 0)
                            refreshTable();
                        else if (provider instanceof LinearCursor && !isRowLocked()) {
                            MainActivity activity = (MainActivity) getActivity();
                            ServerSettings settings = ((MainActivity) getActivity()).getServerSettings(layer);
                            activity.services.loader.loadFeatures(settings, layer, window.start, window.length, layer.getScrollOffset(), layer.fallbackBounds, new FeatureLoader.LoadListener() {
                                @Override public void onStored(int recId) {
                                    lockRow(recId);
                                }
                                @Override public void onResult(boolean ok, int recId, TimelineModel layer, ArrayList<String[]> rows, int offset, int matchedCount, Bounds bounds, String message) {
                                    if (attached) {
                                        unlockRow(recId);
                                        TimelineModel layer1 = provider.getQuery();
                                        if (ok) {
                                            Selection selection = layer1.mergeRange(rows, offset, 0, false);
                                            if (selection != null) {
                                                suppressRefresh = true;
                                                layer1.notifyChange();
                                                // The page move happens while refresh is still
                                                // suppressed, so the one refreshTable below draws
                                                // the final page.
                                                provider.goLast();
                                                suppressRefresh = false;
                                                refreshTable();
                                                if (selection.hasRecords()) {
                                                    MainActivity mainActivity = (MainActivity) getActivity();
                                                    if (mainActivity != null) {
                                                        MapFragment mapFragment = mainActivity.getMapFragment();
                                                        if (mapFragment != null) {
                                                            mapFragment.showRecords(layer1.layerId, selection.records, false);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            Dialogs.showSnackbar(getView(), getString(R.string.error_layer_load) + (message == null ? "" : ": " + message));
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                break;
            }
            // For PagedResults, the row is removed from the local list and merged into a selection
            // built against the results' records, and the map selection is updated. For
            // LinearCursor, the row is only flagged with setRowSelected(n, true); btn_restore's
            // restore-delete reverses it with false.
            case R.id.btn_delete: {
                if (tableViewer != null) {
                    n = tableViewer.getSelectedRecordIndex();
                    if (n >= 0) {
                        Pageable provider = currentProvider();
                        assert provider != null;
                        TimelineModel layer = provider.getQuery();
                        if (provider instanceof PagedResults) {
                            PagedResults results = (PagedResults) provider;
                            Selection selection = null;
                            int count = results.rows.size();
                            // Repeats the bounds check against the list size, so an index beyond
                            // the rows removes nothing and the selection stays null.
                            if (n >= 0 && n < count) {
                                String[] rowData = results.rows.remove(n);
                                TimelineModel layer1 = results.query;
                                TableStruct columns = layer1.columns;
                                selection = TimelineModel.mergeRows(rowData, null, layer1.layerId, layer1.pattern, rowData[columns.idIndex],
                                        columns, layer1.visibleIndexes, layer1.fillColor, layer1.strokeColor, (int) layer1.strokeWidth, results.getRecords());
                                // count - 1 is the list size after the removal.
                                layer1.onRowChanged(count - 1);
                            }
                            refreshTable();
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null)
                                mainActivity.updateSelection(this.layer.layerId, selection);
                        } else if (provider instanceof LinearCursor) {
                            layer.setRowSelected(n, true);
                            tableViewer.clearSelection();
                            tableViewer.invalidate();
                        }
                    }
                }
                break;
            }
            // The action comes from the button text: 1 for the restore label, 2 for
            // restore-delete, 0 otherwise. Case 2 clears the flag that btn_delete set. Case 1
            // takes the row's override, clears it and the checked flag, and merges the override
            // with the cached row into a selection. updateSelection also runs with a null
            // selection.
            case R.id.btn_restore: {
                n = 0;
                String buttonText = restoreButton.getText().toString();
                if (buttonText.equals(restoreLabel))
                    n = 1;
                else if (buttonText.equals(restoreDeleteLabel))
                    n = 2;
                if (tableViewer != null) {
                    int index = tableViewer.getSelectedRecordIndex();
                    if (index >= 0) {
                        Pageable provider = currentProvider();
                        if (provider != null) {
                            TimelineModel layer = provider.getQuery();
                            Selection selection = null;
                            switch (n) {
                                case 2:
                                    if (provider instanceof LinearCursor)
                                        layer.setRowSelected(index, false);
                                    break;
                                case 1:
                                    if (provider instanceof LinearCursor && layer.columns != null &&
                                            layer.rowOverrides != null && index >= 0 && index < layer.rowOverrides.size()) {
                                        String[] layerRow = layer.rowOverrides.get(index);
                                        if (layerRow != null) {
                                            String[] cacheRow = layer.rows.get(index);
                                            layer.rowOverrides.set(index, null);
                                            layer.setRowChecked(index, false);
                                            selection = TimelineModel.mergeRows(layerRow, cacheRow, layer.layerId, layer.pattern, cacheRow[layer.columns.idIndex],
                                                    layer.columns, layer.visibleIndexes, layer.fillColor, layer.strokeColor, (int) layer.strokeWidth, layer.cache);
                                        }
                                    }
                                    break;
                            }
                            tableViewer.clearSelection();
                            tableViewer.invalidate();
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null)
                                mainActivity.updateSelection(this.layer.layerId, selection);
                        }
                    }
                }
                break;
            }
            // navState is a static object shared by all viewers and is reset first. If columns are
            // hidden on the left, it steps back one break. For example, with breaks [0,120,260]
            // and firstColumn 1, the view moves to column 0 at offset 0, the left arrow hides, and
            // the right arrow shows. At column 0, only the right arrow can remain.
            case R.id.btn_nav_left:
                if (tableViewer != null) {
                    TableViewer viewer = tableViewer;
                    Dialogs.DialogFlags dialogFlags = TableViewer.navState;
                    dialogFlags.visible = dialogFlags.enabled = false;
                    if (viewer.columnBreaks != null) {
                        n = viewer.columnBreaks.length;
                        if (viewer.firstColumn > 0) {
                            --viewer.firstColumn;
                            viewer.columnOffset = viewer.columnBreaks[viewer.firstColumn];
                            TableViewer.navState.enabled = viewer.firstColumn > 0;
                            TableViewer.navState.visible = true;
                            viewer.invalidate();
                        } else {
                            TableViewer.navState.visible = viewer.firstColumn + 1 < n && viewer.columnBreaks[viewer.firstColumn + 1] > 0;
                        }
                    }
                    updateNavButtons(TableViewer.navState);
                }
                break;
            // It steps right only when the next break exists and is positive. With breaks
            // [0,120,260], from column 0 it moves to 1 at offset 120 with both arrows on. From 1
            // it moves to 2 at offset 260, and the right arrow hides because no index 3 exists.
            case R.id.btn_nav_right:
                if (tableViewer != null) {
                    TableViewer viewer = tableViewer;
                    Dialogs.DialogFlags dialogFlags = TableViewer.navState;
                    dialogFlags.visible = dialogFlags.enabled = false;
                    if (viewer.columnBreaks != null) {
                        n = viewer.columnBreaks.length;
                        int nextColumn = viewer.firstColumn + 1;
                        if (nextColumn < n && viewer.columnBreaks[nextColumn] > 0) {
                            ++viewer.firstColumn;
                            viewer.columnOffset = viewer.columnBreaks[viewer.firstColumn];
                            TableViewer.navState.enabled = true;
                            nextColumn = viewer.firstColumn + 1;
                            TableViewer.navState.visible = nextColumn < n && viewer.columnBreaks[nextColumn] > 0;
                            viewer.invalidate();
                        } else {
                            // No move was possible. The left arrow stays while a column lies to
                            // the left, that is while firstColumn > 0.
                            TableViewer.navState.enabled = viewer.firstColumn > 0;
                        }
                    }
                    updateNavButtons(TableViewer.navState);
                }
                break;
        }
    }

    /**
     * Reacts only to the bound layer. It refreshes the provider's data, remeasures column widths
     * from the table and provider, recomputes breaks, redraws, then calls refreshTable. That call
     * does nothing while suppressRefresh is raised.
     */
    @Override
    public void onChanged(TimelineModel what) {
        if (layer == what) {
            Pageable prov = currentProvider();
            if (prov != null)
                prov.refresh();
            if (tableViewer != null) {
                TableViewer tv = tableViewer;
                if (tv.table != null && tv.provider != null) {
                    TableColumnSizer.ColumnWidths columnWidths = TableColumnSizer.measureColumns(tv.table, tv.provider, tv.headerPaint, tv.textPaint, tv.textRowHeight);
                    tv.setColumnWidths(columnWidths.maxWidths, columnWidths.widths);
                }
                tv.computeColumnBreaks();
                tv.invalidate();
            }
            refreshTable();
        }
    }

    /**
     * A new table structure for the bound layer. The provider is passed only with a non-null
     * structure, so a null structure clears the viewer completely.
     */
    @Override
    public void onBind(TimelineModel what, TableStruct newStruct) {
        if (layer == what)
            tableViewer.setModel(newStruct, newStruct != null ? currentProvider() : null);
    }

    /**
     * Both onAttach overloads set the flag, because older platform versions call only the Activity
     * overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    /**
     * Cancels any pending request. If state was saved after the last onPause, it stores TableArgs
     * under the same hashCode key written in onSaveInstanceState. The recreated fragment's
     * restoreState then reselects the record.
     */
    @Override
    public void onDestroy () {
        cancelRowLock();
        if (pendingSave) {
            TableArgs tableArgs = new TableArgs(tableViewer == null ? -1 : tableViewer.getSelectedRecordIndex(), layerSource);
            App.instance.putObject(hashCode(), tableArgs);
            pendingSave = false;
        }
        super.onDestroy();
    }

    /**
     * attached is cleared first so in-flight callbacks stop touching views. Then the fragment
     * unregisters from the layer and from the slot listener list that onActivityCreated joined.
     */
    @Override
    public void onDetach() {
        attached = false;
        if (layer != null) {
            layer.removeBindListener(this);
            layer.removeChangeListener(this);
        }
        ((MainActivity) getActivity()).layerAdapter.filterState.listeners.remove(this);
        super.onDetach();
    }

    /**
     * The first callback after setSpinnerItems is swallowed. Otherwise the slot switches view, and
     * the new provider is refreshed, given to the viewer and reflected in labels and the menu,
     * since the sync item depends on PagedCursor. A slot view with no data shows a snackbar
     * instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (ignoreSelection)
            ignoreSelection = false;
        else if (layerSource != null) {
            layerSource.select(parent.getSelectedItemPosition());
            Pageable provider = layerSource.getSelectedView();
            if (provider != null) {
                if (tableViewer != null) {
                    provider.refresh();
                    tableViewer.setProvider(provider);
                    tableViewer.invalidate();
                    updateRowCountLabel();
                    updateRangeLabel();
                    getActivity().invalidateOptionsMenu();
                }
            } else
                Dialogs.showSnackbar(getView(), getString(R.string.message_no_filter_data));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Table items open dialogs for the bound layer and report handled even when nothing is shown
     * because the layer or its columns are null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        TimelineModel layer;
        switch (item.getItemId()) {
            case R.id.menu_sort: {
                layer = this.layer;
                if (layer != null) {
                    TableStruct ts = layer.columns;
                    if (ts != null) {
                        SortDialog.showDialog(getFragmentManager(), layer.pattern, ts, layer.sort);
                    }
                }
                ok = true;
                break;
            }
            case R.id.menu_filter: {
                layer = this.layer;
                if (layer != null) {
                    TableStruct ts = layer.columns;
                    if (ts != null) {
                        Bundle args = new Bundle();
                        args.putInt("layerid", this.layer.layerId);
                        FilterDialog.showFilterDialog(getFragmentManager(), 2, args, layer.pattern, ts, layer.filterGroup, layer.bounds);
                    }
                }
                ok = true;
                break;
            }
            case R.id.menu_cols: {
                layer = this.layer;
                if (layer != null) {
                    TableStruct ts = layer.columns;
                    if (ts != null) {
                        Bundle args = new Bundle();
                        args.putInt("layerid", this.layer.layerId);
                        ColumnsDialog.showColumnsDialog(getFragmentManager(), 2, args, layer.pattern, ts);
                    }
                }
                ok = true;
                break;
            }
            // Sends the rows of a PagedCursor whose query is the bound layer, with this fragment
            // as SyncListener. onStored locks and onResult unlocks. Nothing is sent while a
            // request is pending, and an empty cursor only shows a snackbar.
            case R.id.menu_synch: {
                if (tableViewer != null && !isRowLocked()) {
                    Pageable prov = currentProvider();
                    if (prov instanceof PagedCursor) {
                        layer = this.layer;
                        if (prov.getQuery() == layer) {
                            if (prov.getCount() > 0) {
                                ServerSettings server = ((MainActivity) getActivity()).getServerSettings(layer);
                                ((MainActivity) getActivity()).transaction.sendTransaction(server, layer, ((PagedCursor) prov).rowIterator(), this);
                            } else
                                Dialogs.showSnackbar(getView(), getString(R.string.message_no_synch_data));
                        }
                    }
                }
                ok = true;
                break;
            }
            // Clears the selection and opens an empty form, index -1, on the layer's PagedResults
            // found through the filter state, with the negated mode as its last argument. Without
            // PagedResults nothing opens.
            case R.id.menu_add_row: {
                TableViewer viewer = tableViewer;
                layer = this.layer;
                if (viewer != null && layer != null) {
                    viewer.clearSelection();
                    MainActivity activity = (MainActivity) getActivity();
                    PagedResults pr = activity.layerAdapter.filterState.findResults(layer);
                    if (pr != null)
                        FormDialog.newInstance(getFragmentManager(), layer.layerId, layer.pattern, layer.columns, pr, -1, String.valueOf(-pr.mode));
                }
                ok = true;
                break;
            }
            // Opens the row count dialog for the layer, keyed by layer id and preset with
            // layer.listRowCount.
            case R.id.menu_count: {
                layer = this.layer;
                if (layer != null) {
                    Bundle args = new Bundle();
                    args.putInt("layerid", layer.layerId);
                    RowCountDialog.showDialog(getFragmentManager(), 2, args,
                        getResources().getString(R.string.title_row_count_layer), layer.listRowCount);
                }
                ok = true;
                break;
            }
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    /**
     * Clearing here means onDestroy stores TableArgs only when onSaveInstanceState ran after the
     * last pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        pendingSave = false;
    }

    /**
     * The sync item is added only when a layer is bound and the spinner's item is a PagedCursor,
     * and the map item is hidden then. With no layer, row count and table items are removed. With
     * no columns, only table items are removed. Items are added once, with fixed order numbers.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final boolean isCursor = layer != null && viewSpinner.getSelectedItem() instanceof PagedCursor;
        MenuItem menuItem = menu.findItem(R.id.menu_show_map);
        if (menuItem != null)
            menuItem.setVisible(!isCursor);
        menuItem = menu.findItem(R.id.menu_synch);
        if (isCursor) {
            if (menuItem == null) {
                menuItem = menu.add(Menu.NONE, R.id.menu_synch, 1, R.string.menu_synch);
                menuItem.setIcon(R.drawable.ic_settings_ethernet_white_48dp);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        } else {
            if (menuItem != null)
                menu.removeItem(R.id.menu_synch);
        }
        if (layer == null) {
            if (menu.findItem(R.id.menu_count) != null)
                menu.removeItem(R.id.menu_count);
            removeTableMenuItems(menu);
        } else {
            if (menu.findItem(R.id.menu_count) == null) {
                menu.add(Menu.NONE, R.id.menu_count, 7, ParseUtils.withIcon(Icons.numberedListIcon, getString(R.string.menu_rowcount)))
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (layer.columns == null)
                removeTableMenuItems(menu);
            else {
                // The add-row item acts as the marker for all four table items, since
                // removeTableMenuItems always removes them together.
                if (menu.findItem(R.id.menu_add_row) == null) {
                    MenuItem menuItemAddRow = menu.add(Menu.NONE, R.id.menu_add_row, 0, R.string.menu_add_record);
                    menuItemAddRow.setIcon(R.drawable.ic_playlist_add_white_48dp);
                    menuItemAddRow.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, R.id.menu_cols, 8, ParseUtils.withIcon(Icons.columnIcon, getString(R.string.menu_cols)))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    hasFilter = layer.filterGroup != null;
                    menu.add(Menu.NONE, R.id.menu_filter, 9, ParseUtils.withIcon(hasFilter ? Icons.filterIcon : Icons.filterDisabledIcon, getString(R.string.menu_filter)))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    hasSort = layer.sort != null;
                    menu.add(Menu.NONE, R.id.menu_sort, 10, ParseUtils.withIcon(hasSort ? Icons.sortIcon : Icons.sortDisabledIcon, getString(R.string.menu_sort)))
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                } else {
                    // hasFilter and hasSort remember which icon is showing, so a title is rebuilt
                    // only when the layer's filterGroup or sort presence changes.
                    boolean flag = layer.filterGroup != null;
                    if (flag != hasFilter) {
                        hasFilter = flag;
                        MenuItem item = menu.findItem(R.id.menu_filter);
                        if (item != null)
                            item.setTitle(ParseUtils.withIcon(hasFilter ? Icons.filterIcon : Icons.filterDisabledIcon, getString(R.string.menu_filter)));
                    }
                    flag = layer.sort != null;
                    if (flag != hasSort) {
                        hasSort = flag;
                        MenuItem item = menu.findItem(R.id.menu_sort);
                        if (item != null)
                            item.setTitle(ParseUtils.withIcon(hasSort ? Icons.sortIcon : Icons.sortDisabledIcon, getString(R.string.menu_sort)));
                    }
                }
            }
        }
    }

    /**
     * Ignored after detach. It unlocks the transaction's id. Success needs noError and a status
     * equal to "SUCCESS" ignoring case, and then shows the status and the count of inserted ids.
     * Anything else shows an error dialog with the request, table pattern, and any status and
     * message.
     */
    @Override
    public void onResult(int recId, TimelineModel layer, String status, ArrayList<TransactionResponseParser.InsertedFeatureId> insertIds, boolean noError, String message) {
        if (attached) {
            unlockRow(recId);
            if (noError && "SUCCESS".equalsIgnoreCase(status)) {
                String s = getString(R.string.message_transaction_success);
                if (!TextUtils.isEmpty(status))
                    s += Labels.lineSeparator + getString(R.string.status) + ": " + status;
                if (insertIds != null)
                    s += Labels.lineSeparator + getString(R.string.message_transaction_record_count) + ": " + insertIds.size();
                Dialogs.showDialogWithIcon(getFragmentManager(), null, s, Labels.actionClose, 0);
            } else {
                Dialogs.showDialogWithIcon(getFragmentManager(), getString(R.string.message_transaction_failed),
                    getString(R.string.request) + ": " + "Transaction" + Labels.lineSeparator +
                    getString(R.string.table) + ": " + layer.pattern + (TextUtils.isEmpty(status) ? "" :
                    Labels.lineSeparator + getString(R.string.status) + ": " + status) + (TextUtils.isEmpty(message) ? "" : Labels.lineSeparator +
                    getString(R.string.error) + ": " + message),
                    Labels.actionClose, R.drawable.ic_error_black_36dp);
            }
        }
    }

    /**
     * Clears the selection, resets scrolling, redraws, and updates both labels. It does nothing
     * without a viewer or while suppressRefresh is raised.
     */
    public final void refreshTable() {
        if (tableViewer != null && !suppressRefresh) {
            tableViewer.clearSelection();
            tableViewer.resetScrollPosition();
            tableViewer.invalidate();
            updateRangeLabel();
            updateRowCountLabel();
        }
    }

    /**
     * Moves the listeners from the old layer to the slot's cursorQuery; a null slot or query
     * unbinds both fields. It needs the view created, for titleText, and an activity. With an
     * index of 0 or more it selects and scrolls to that record, then fills the spinner and
     * refreshes labels and the menu.
     */
    public final void setSource(ViewManager.ViewSlot viewSlot, int index) {
        if (layer != null) {
            layer.removeBindListener(this);
            layer.removeChangeListener(this);
        }
        TimelineModel layer = viewSlot == null ? null : viewSlot.cursorQuery;
        layerSource = layer == null ? null : viewSlot;
        this.layer = layer;
        if (layer != null) {
            layer.addBindListener(this);
            if (!layer.changeListeners.contains(this))
                layer.changeListeners.add(this);
        }
        titleText.setText(this.layer == null ? "" : this.layer.pattern);

        if (tableViewer != null) {
            Pageable provider = layerSource != null ? layerSource.getSelectedView() : null;
            if (provider == null)
                tableViewer.setModel(null, null);
            else {
                tableViewer.setModel(layer.columns, provider);
                if (index >= 0) {
                    tableViewer.selectRecord(index);
                    TableViewer viewer = tableViewer;
                    // scroll so that the selected record is visible
                    if (viewer.provider != null) {
                        viewer.provider.scrollTo(index);
                        // The offset is the record's row relative to the provider's first row,
                        // times the row height, minus the base Y, plus rowsTop. For example,
                        // relative row 25 with first row 20, height 40, baseY 10 and rowsTop 30
                        // scrolls by 5*40-10+30=220.
                        viewer.scrollRows((viewer.provider.toRelative(index) - viewer.provFirstRow) * viewer.getRowHeight() - viewer.getBaseY() + viewer.rowsTop);
                        viewer.invalidate();
                    }
                }
            }
        }

        if (layerSource == null)
            setSpinnerItems(null, -1);
        else
            setSpinnerItems(layerSource.views, layerSource.selected);

        updateRowCountLabel();
        updateRangeLabel();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Only the key goes into the state Bundle. onDestroy stores the TableArgs under this same
     * hashCode while pendingSave is still true.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        pendingSave = true;
        outState.putInt("TABLE", hashCode());
        super.onSaveInstanceState(outState);
    }

    /**
     * If the slot this table shows is removed, the activity switches to the map.
     */
    @Override
    public void onSlotRemoved(ViewManager.ViewSlot viewSlot) {
        if (layerSource == viewSlot) {
            ((MainActivity) getActivity()).showMap();
        }
    }
}
