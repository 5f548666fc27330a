/*
 * Shows a tree of map layers as a flat, indented RecyclerView list with collapsible groups,
 * selection, visibility checkboxes, status icons, count stripes and per-row popup menus. rootItems
 * holds the tree, and rebuildVisible flattens it depth-first into visibleItems, skipping the
 * children of collapsed groups; every row position indexes visibleItems. Nodes are registered
 * through registerRow, which fills idIndex, rowStates, the typed layer lists and the MapStats
 * session's counters, and unregister undoes that. The session reports back through onUpdate, which
 * redraws one row or the summary stripes in the activity. Clicks on any part of a row reach
 * onClick, which finds the row through the clicked view's tag.
 */
package pl.renrarex.procesy5;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.dialog.ColumnsDialog;
import pl.renrarex.procesy5.dialog.FilterDialog;
import pl.renrarex.procesy5.dialog.OptionDialog;
import pl.renrarex.procesy5.dialog.RowCountDialog;
import pl.renrarex.procesy5.dialog.WfsLayerDialog;
import pl.renrarex.procesy5.filter.LayerCache;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.Counts;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.model.ViewManager;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.view.WfsLayerStripView;
import pl.renrarex.procesy5.view.WfsStripesView;
import pl.renrarex.procesy5.view.WmsStripesView;

/**
 * Acts both as the click listener for every clickable part of a row and as the stats listener of
 * its bound MapStats session, so row clicks and statistics changes both come back into this one
 * object.
 */
public final class LayerListAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, MapStats.StatsListener {

  /**
   * Start margin added per tree level, so a row at depth 2 is indented 40 dp. It is converted to
   * pixels once, when the class is initialised.
   */
  private static final int indentPx = (int) (20 * MainActivity.density);
  /**
   * Groups get the medium face and other rows the regular face. Both are created once and shared,
   * which lets bind compare them by reference.
   */
  private static final Typeface boldTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
  private static final Typeface regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);

  /**
   * One instance of each icon is shared by all rows, so onBindViewHolder can spot an unchanged
   * image with a reference comparison instead of setting it again.
   */
  private final Drawable arrowRightIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_keyboard_arrow_right_black_24dp);
  private final Drawable arrowDownIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_keyboard_arrow_down_black_24dp);
  private final Drawable checkBlankIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_check_box_outline_blank_black_24dp);
  private final Drawable checkIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_check_box_black_24dp);
  /**
   * End margin of the title while the extent or filter badge is shown, leaving room for the
   * badges; compactMarginPx is used when both are hidden.
   */
  private final int badgeMarginPx = (int) (24 * MainActivity.density);
  private final int compactMarginPx = (int) (4 * MainActivity.density);

  /**
   * Receives selection changes, row clicks and visibility toggles. Every call in this adapter
   * passes onSelectionChanged the adapter's live selected list, not a copy.
   */
  interface SelectionListener {
    void onSelectionChanged(ArrayList<LayerNode> items);

    /**
     * selected is the row's selected state from its last bind, read from the clicked content view.
     */
    void onItemClicked(LayerNode item, boolean selected);

    /**
     * Called after the node's visible flag has already been flipped; selected is the new value.
     */
    void onCheckChanged(LayerNode item, boolean selected);
  }

  /**
   * Caches the row's child views. Every clickable part is tagged with this holder and uses the
   * adapter as its click listener, so onClick can get back to the bound node.
   */
  final class ItemHolder extends RecyclerView.ViewHolder {
    final ViewGroup content;
    final ImageView arrow;
    final ImageView image;
    final WfsLayerStripView stripe;
    final TextView title;
    final ImageView checkbox;
    final RelativeLayout badges;
    final ImageView extent;
    final ImageView filter;
    final View popup;
    /**
     * Node last bound to this row, replaced on each bind; click handlers read it instead of the
     * adapter position.
     */
    LayerNode item;

    ItemHolder(View view) {
      super(view);
      view.setClickable(true);
      this.content = (ViewGroup) view.findViewById(R.id.content);
      this.arrow = (ImageView) this.content.findViewById(R.id.arrow);
      this.image = (ImageView) this.content.findViewById(R.id.image);
      this.stripe = (WfsLayerStripView) this.content.findViewById(R.id.stripe);
      this.stripe.setTag(this);
      this.stripe.setOnClickListener(LayerListAdapter.this);
      this.title = (TextView) this.content.findViewById(R.id.title);
      this.checkbox = (ImageView) this.content.findViewById(R.id.checkbox);
      this.badges = (RelativeLayout) this.content.findViewById(R.id.badges);
      this.extent = (ImageView) this.badges.findViewById(R.id.extent);
      this.filter = (ImageView) this.badges.findViewById(R.id.filter);
      this.popup = view.findViewById(R.id.popup);
      this.content.setTag(this);
      this.content.setOnClickListener(LayerListAdapter.this);
      this.checkbox.setClickable(true);
      this.arrow.setTag(this);
      this.arrow.setOnClickListener(LayerListAdapter.this);
      this.checkbox.setTag(this);
      this.checkbox.setOnClickListener(LayerListAdapter.this);
      this.popup.setTag(this);
      this.popup.setOnClickListener(LayerListAdapter.this);
    }
  }

  /**
   * Per-node display state kept in rowStates. status picks the row image: 0 blocked, 1 the node's
   * own icon, 2 schedule, 3 loading animation, 4 error. New rows start at 1 when selectable and at
   * 0 otherwise.
   */
  public final class RowState {
    public int status;
    public boolean collapsed;
    /**
     * Tree level used for indentation; flatten rewrites it on every rebuild, so it follows a node
     * after a move.
     */
    public int depth;

    RowState(int depth, int status) {
      this.depth = depth;
      this.collapsed = false;
      this.status = status;
    }
  }

  /**
   * Holds the adapter's collections and session for restoreState, which assigns them back
   * directly, so after a restore the adapter works on these same objects.
   */
  static final class ListState {

    final ArrayList<LayerNode> rootItems;

    final ArrayList<LayerNode> visibleItems;

    final HashMap<LayerNode, RowState> rowStates;

    final ArrayList<LayerNode> selected;

    final SparseArray<LayerNode> idIndex;

    final ArrayList<TimelineModel> layers;

    final ArrayList<WmsLayer> rasterLayers;

    final MapStats session;

    final Bounds currentMap;

    final ViewManager filterState;

    boolean expanded;

    ListState(ArrayList<LayerNode> rootItems,
              ArrayList<LayerNode> visibleItems,
              HashMap<LayerNode, RowState> rowStates,
              SparseArray<LayerNode> idIndex,
              ArrayList<TimelineModel> layers,
              ArrayList<WmsLayer> rasterLayers,
              MapStats session,
              Bounds currentMap,
              ViewManager filterState,
              ArrayList<LayerNode> selected,
              boolean expanded) {
      this.rootItems = rootItems;
      this.visibleItems = visibleItems;
      this.rowStates = rowStates;
      this.idIndex = idIndex;
      this.layers = layers;
      this.rasterLayers = rasterLayers;
      this.session = session;
      this.currentMap = currentMap;
      this.filterState = filterState;
      this.selected = selected;
      this.expanded = expanded;
    }

  }

  /**
   * Destination worked out by moveSelection; a null parent means the root list, and index is a
   * position in the destination list.
   */
  private final class MoveTarget {
    public LayerGroup parent;
    public int index;

    private MoveTarget() {
    }
  }

  /**
   * Callback for forEachItem, called once per node in pre-order after that node has been
   * unregistered.
   */
  interface ItemVisitor {
    void visit(LayerNode node);
  }

  /**
   * Result of a successful move: every field is set before it is returned, and parentId is -1 when
   * the node now sits in the root list.
   */
  static final class MoveResult {
    int movedId = -1;
    int parentId = -1;
    int index = -1;

    MoveResult() {
    }
  }


  MainActivity activity;

  public ViewManager filterState = new ViewManager();
  /**
   * Set through setCurrentMap, which also enables or disables the activity's bounds control.
   */
  Bounds currentMap;
  /**
   * Top level of the layer tree; groups hold their own children in LayerGroup.children.
   */
  ArrayList<LayerNode> rootItems = new ArrayList<>();
  /**
   * Flattened rows shown by the list; rebuildVisible replaces this object instead of editing it.
   */
  ArrayList<LayerNode> visibleItems = new ArrayList<>();
  /**
   * Currently selected rows; select leaves at most one in it.
   */
  ArrayList<LayerNode> selected = new ArrayList<>(16);
  HashMap<LayerNode, RowState> rowStates = new HashMap<>();
  /**
   * Maps layerId to node; isRegistered and findById rely on it, so two nodes with the same id
   * share one slot.
   */
  SparseArray<LayerNode> idIndex = new SparseArray<>(32);
  ArrayList<TimelineModel> layers = new ArrayList<>(16);
  ArrayList<WmsLayer> rasterLayers = new ArrayList<>(16);
  boolean expanded = false;

  /**
   * Statistics for the registered layers, rebound by bindSession and updated by registerRow and
   * unregister.
   */
  MapStats session;
  private RecyclerView recycler;
  final SelectionListener listener;

  LayerListAdapter(MainActivity activity, RecyclerView recycler, SelectionListener listener) {
    this.recycler = recycler;
    this.listener = listener;
    this.activity = activity;
  }

  /**
   * Appends list and, recursively, the children of each expanded group to out in depth-first
   * order, writing each node's depth into its RowState. A node without a registered state is still
   * listed, and a group without one is treated as expanded, because the fresh state is never
   * stored. Example: root [G, L] with G expanded and holding [A] gives G at depth 0, A at depth 1,
   * L at depth 0.
   */
  private void flatten(ArrayList<LayerNode> out, ArrayList<LayerNode> list, int depth) {
    int n = list.size();
    int i = 0;
    while (i < n) {
      LayerNode node = list.get(i);
      RowState state = rowStates.get(node);
      if (state != null) {
        state.depth = depth;
      } else {
        state = new RowState(depth, node.isSelectable() ? 1 : 0);
      }
      out.add(node);
      if ((node instanceof LayerGroup) && !state.collapsed) {
        ArrayList<LayerNode> children = ((LayerGroup) node).children;
        if (children.size() > 0) {
          flatten(out, children, depth + 1);
        }
      }
      i ++;
    }
  }

  /**
   * Adds the node to the id index, its typed list and rowStates, then counts it in the session. A
   * group only gets the session as a listener. Timeline and WMS layers are counted under their
   * description and then their label, so two layers sharing both label and description add two to
   * the layer count but one to the source count. Any other node kind stops after rowStates.
   */
  private void registerRow(LayerNode node, RowState state) {
    this.idIndex.put(node.layerId, node);
    if (node instanceof TimelineModel) {
      this.layers.add((TimelineModel) node);
    } else if (node instanceof WmsLayer) {
      this.rasterLayers.add((WmsLayer) node);
    }
    this.rowStates.put(node, state);
    MapStats stats = this.session;
    if (node instanceof LayerGroup) {
      LayerGroup group = ((LayerGroup) node);
      group.addListener(stats);
      return;
    }
    HashMap<String, HashMap<String, MapStats.Counter>> counterGroups;
    if (node instanceof TimelineModel) {
      TimelineModel layer = ((TimelineModel) node);
      counterGroups = stats.wfsCounters;
      stats.wfsLayerCount ++;
      // From here on the session hears about changes to this layer's scroll counts; unregister
      // removes the listener again.
      layer.addScrollListener(stats);
    } else if (node instanceof WmsLayer) {
      counterGroups = stats.wmsCounters;
      stats.wmsLayerCount ++;
    } else {
      return;
    }
    String nodeLabel = node.getLabel();
    String groupLabel = node.getDescription();
    HashMap<String, MapStats.Counter> counters = counterGroups.get(groupLabel);
    MapStats.Counter counter;
    if (counters == null) {
      counters = new HashMap<>();
      counterGroups.put(groupLabel, counters);
      counter = null;
    } else {
      counter = counters.get(nodeLabel);
    }
    if (counter == null) {
      // Counter is an inner class of MapStats, so it is created through the session instance.
      counter = stats.new Counter();
      counters.put(nodeLabel, counter);
    }
    counter.count++;
    // first layer with this label in its group
    if (counter.count == 1) {
      if (node instanceof TimelineModel) {
        stats.wfsSourceCount ++;
      } else {
        stats.wmsSourceCount ++;
      }
    }
    // The session's reused Update object is reset and marked changed. When this adapter is the
    // listener, onUpdate then redraws the summary stripes.
    if (stats.listener != null) {
      MapStats.StatsListener statsListener = stats.listener;
      MapStats.Update info = stats.cache.reset();
      info.changed = true;
      statsListener.onUpdate(stats, info);
    }
  }

  /**
   * Switches statistics to session. The old session is detached from this adapter and from both
   * caches. The new one is seeded from the caches, subscribed to both, given this adapter as
   * listener, and its stripes are drawn.
   */
  private void bindSession(MapStats session) {
    if (this.session != null) {
      this.session.listener = null;
      CapabilityCache.removeListener(this.session);
      LayerCache.removeListener(this.session);
    }
    this.session = session;
    // Seeds the session from what the capability and layer caches hold now, before it starts
    // listening for later changes.
    session.countDistinct(CapabilityCache.getEntries());
    session.countUniqueValues(LayerCache.getCache());
    CapabilityCache.addListener(null, session);
    LayerCache.addListener(session);
    session.listener = this;
    applyStripes(session);
  }

  /**
   * Counts only visible rows, so the children of collapsed groups take no positions.
   */
  @Override
  public final int getItemCount() {
    return visibleItems.size();
  }

  /**
   * Inflates one layer row; every row uses the same layout.
   */
  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_layer, parent, false);
    return new ItemHolder(view);
  }

  /**
   * Moves the single selected node one step and returns where it went. It returns null when zero
   * or several nodes are selected, the node is not shown, or it is at the edge of the root list.
   * With up true the node passes its next sibling, enters that sibling as first child if it is an
   * expanded group, or leaves its group to sit right after it. With up false it mirrors this
   * toward the previous sibling, entering an expanded group as its last child or leaving to sit
   * just before its group.
   */
  final MoveResult moveSelection(boolean up) {
    if (selected.size() != 1) {
      return null;
    }
    LayerNode item = selected.get(0);
    int index = visibleItems.indexOf(item);
    // Moving down is refused for the top visible row as well as for nodes that are not shown.
    // index cannot reach size, because it comes from indexOf.
    if ((up ? (index < 0) : (index <= 0)) || index >= visibleItems.size()) {
      return null;
    }
    LayerGroup parent = item.parent;
    ArrayList<LayerNode> source = (parent == null) ? rootItems : parent.children;
    int nodeIndex = source.indexOf(item);
    MoveTarget target;
    if (up) {
      target = new MoveTarget();
      int size = source.size();
      // Indices are computed before the node is detached. Example: with siblings [A, B, C], moving
      // A up gives i = 1; after A is removed the list is [B, C], and inserting at 1 yields [B, A,
      // C].
      int i = nodeIndex + 1;
      if (i < size) {
        LayerNode taken = source.get(i);
        // A collapsed group is stepped over as a whole instead of entered, since its children are
        // not shown.
        if (taken instanceof LayerGroup && !rowStates.get(taken).collapsed) {
          target.parent = (LayerGroup) taken;
          target.index = 0;
        }
        if (target.parent == null) {
          target.parent = parent;
          target.index = i;
        }
      } else if (parent == null) {
        // The last node of the root list has nowhere further to go.
        target = null;
      } else {
        LayerGroup grand = parent.parent;
        ArrayList<LayerNode> grandList = (grand == null) ? rootItems : grand.children;
        target.parent = grand;
        // Leaving the group: the node goes right after its former parent in the grandparent's
        // list, or in rootItems when the parent is at the root.
        target.index = grandList.indexOf(parent) + 1;
      }
    } else {
      target = new MoveTarget();
      int previous = nodeIndex - 1;
      if (previous >= 0) {
        LayerNode taken = source.get(previous);
        if (taken instanceof LayerGroup && !rowStates.get(taken).collapsed) {
          target.parent = (LayerGroup) taken;
          // Entering an expanded previous group puts the node at its end, next to the position it
          // left.
          target.index = target.parent.children.size();
        }
        if (target.parent == null) {
          target.parent = parent;
          // previous lies before nodeIndex, so removing the node does not shift it: [A, B, C] with
          // C moving down becomes [A, C, B].
          target.index = previous;
        }
      } else if (parent == null) {
        // The first node of the root list cannot move further down.
        target = null;
      } else {
        LayerGroup grand = parent.parent;
        ArrayList<LayerNode> grandList = (grand == null) ? rootItems : grand.children;
        target.parent = grand;
        // Leaving the group downward puts the node just before its former parent in the
        // grandparent's list.
        target.index = grandList.indexOf(parent);
      }
    }
    if (target == null) {
      return null;
    }
    // Detaching happens only after a target is found, so a refused move leaves the tree untouched.
    if (parent == null) {
      rootItems.remove(nodeIndex);
    } else {
      LayerNode detached = parent.children.remove(nodeIndex);
      if (detached != null) {
        detached.parent = null;
        parent.removeChild(detached);
      }
    }
    if (target.parent == null) {
      rootItems.add(target.index, item);
    } else {
      target.parent.insertChild(target.index, item);
    }
    MoveResult result = new MoveResult();
    result.movedId = item.layerId;
    result.parentId = (target.parent == null) ? -1 : target.parent.layerId;
    result.index = target.index;
    // Depths and row positions change, so the flat list is rebuilt and fully redrawn.
    rebuildVisible();
    notifyDataSetChanged();
    return result;
  }

  /**
   * Fills a recycled row from its node and RowState. Most setters run only when the value differs,
   * which avoids needless relayout and image resets on rows that are rebound unchanged.
   */
  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ItemHolder itemHolder = (ItemHolder) holder;
    LayerNode item = visibleItems.get(position);
    if (item == null) {
      return;
    }
    RowState state = rowStates.get(item);
    itemHolder.item = item;
    itemHolder.content.setSelected(selected.contains(item));
    ImageView arrowView = itemHolder.arrow;
    boolean group = item instanceof LayerGroup;
    boolean isTimeline = item instanceof TimelineModel;
    // Non-group rows make the arrow INVISIBLE rather than GONE, so it still takes space and titles
    // at the same depth line up.
    int arrowVisible = group ? View.VISIBLE : View.INVISIBLE;
    if (arrowVisible != arrowView.getVisibility()) {
      arrowView.setVisibility(arrowVisible);
    }
    if (group) {
      Drawable arrowImage = state.collapsed ? arrowRightIcon : arrowDownIcon;
      if (arrowView.getDrawable() != arrowImage) {
        arrowView.setImageDrawable(arrowImage);
      }
    }
    LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrowView.getLayoutParams();
    // The arrow's start margin carries the indentation; depth 3 gives 60 dp.
    int indent = state.depth * indentPx;
    if (indent != arrowParams.getMarginStart()) {
      arrowParams.setMarginStart(indent);
      arrowView.setLayoutParams(arrowParams);
    }
    itemHolder.checkbox.setImageDrawable(item.visible ? checkIcon : checkBlankIcon);
    // Timeline layers show their scroll counts and groups show their extent counts. Other nodes
    // have neither, so their stripe is hidden.
    Counts extent = isTimeline ? ((TimelineModel) item).scrollState : group ? ((LayerGroup) item).extent : null;
    int stripeVisible;
    if (extent == null || !extent.isNonZero()) {
      stripeVisible = View.GONE;
    } else {
      stripeVisible = View.VISIBLE;
      WfsLayerStripView stripeView = itemHolder.stripe;
      int added = extent.added;
      int editedAndDeleted = extent.sumOfEditedAndDeleted();
      int total = extent.total;
      int limit = extent.limit;
      // Each of the three widths comes from computeWidth, using a count, the limit and the view's
      // minimum width; invalidate makes the view redraw with them.
      int w = stripeView.getMinimumWidth();
      stripeView.stripeWidths[0] = WfsLayerStripView.computeWidth(added, limit, w);
      stripeView.stripeWidths[1] = WfsLayerStripView.computeWidth(editedAndDeleted, limit, w);
      stripeView.stripeWidths[2] = WfsLayerStripView.computeWidth(total, limit, w);
      stripeView.invalidate();
    }
    if (itemHolder.stripe.getVisibility() != stripeVisible) {
      itemHolder.stripe.setVisibility(stripeVisible);
    }
    String title = item.getTitle();
    // Blank titles fall back to the application title, so no row shows an empty title.
    if (org.apache.commons.lang3.StringUtils.isBlank(title)) {
      title = AppSettings.title;
    }
    // Compared by reference, so an equal string held in a different object is still set again.
    if (itemHolder.title.getText() != title) {
      itemHolder.title.setText(title);
    }
    Typeface typeface = group ? boldTypeface : regularTypeface;
    if (itemHolder.title.getTypeface() != typeface) {
      itemHolder.title.setTypeface(typeface);
    }
    int extentVisible;
    int filterVisible;
    // Only timeline layers can show the filter badge; a group shows only the extent badge, and
    // only when it has bounds.
    if (isTimeline) {
      TimelineModel timeline = (TimelineModel) item;
      extentVisible = (timeline.bounds != null) ? View.VISIBLE : View.GONE;
      filterVisible = (timeline.filterGroup != null) ? View.VISIBLE : View.GONE;
    } else {
      extentVisible = View.GONE;
      filterVisible = View.GONE;
      if (group && ((LayerGroup) item).bounds != null) {
        extentVisible = View.VISIBLE;
      }
    }
    if (itemHolder.extent.getVisibility() != extentVisible) {
      itemHolder.extent.setVisibility(extentVisible);
    }
    if (itemHolder.filter.getVisibility() != filterVisible) {
      itemHolder.filter.setVisibility(filterVisible);
    }
    // The badge box is shown when either badge is. The title's end margin then grows to 24 dp so
    // the title does not run under the badges.
    int badgesVisible = (extentVisible != View.GONE || filterVisible != View.GONE)
            ? View.VISIBLE : View.GONE;
    LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) itemHolder.title.getLayoutParams();
    int margin = badgesVisible == View.GONE ? compactMarginPx : badgeMarginPx;
    if (titleParams.getMarginEnd() != margin) {
      titleParams.setMarginEnd(margin);
      itemHolder.title.setLayoutParams(titleParams);
    }
    if (itemHolder.badges.getVisibility() != badgesVisible) {
      itemHolder.badges.setVisibility(badgesVisible);
    }
    int popupVisible;
    // Only the node kinds that the popup handler builds entries for get the menu button.
    if (group || isTimeline || item instanceof WmsLayer) {
      popupVisible = View.VISIBLE;
    } else {
      popupVisible = View.GONE;
    }
    if (itemHolder.popup.getVisibility() != popupVisible) {
      itemHolder.popup.setVisibility(popupVisible);
    }
    ImageView view = itemHolder.image;
    int status = state.status;
    // Maps RowState.status to the image. A status outside 0 to 4 leaves whatever image the
    // recycled row already had.
    if (status == 0) {
      if (view.getDrawable() != Icons.blockIcon) {
        view.setImageDrawable(Icons.blockIcon);
      }
    } else {
      if (status == 1) {
        Drawable icon = item.getIcon();
        if (view.getDrawable() != icon) {
          view.setImageDrawable(icon);
        }
      } else {
        if (status == 2) {
          if (view.getDrawable() != Icons.scheduleIcon) {
            view.setImageDrawable(Icons.scheduleIcon);
          }
        } else {
          if (status == 3) {
            // Status 3 gets a new animation object on every bind. The image view is its callback
            // so frames invalidate that view, and it restarts from the first frame.
            AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(App.instance, R.drawable.loading_animation);
            animation.setCallback(itemHolder.image);
            animation.setVisible(true, true);
            view.setImageDrawable(animation);
            animation.start();
          } else {
            if (status == 4) {
              if (view.getDrawable() != Icons.errorIcon) {
                view.setImageDrawable(Icons.errorIcon);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Registers nodes and all their descendants, giving each a fresh RowState at the given depth; a
   * group is collapsed when collapsedIds contains it. Only the registries and statistics change,
   * not rootItems or visibleItems, so rows appear only once those hold the nodes and
   * rebuildVisible has run.
   */
  final void registerAll(ArrayList<LayerNode> nodes, int depth, ArrayList<LayerGroup> collapsedIds) {
    for (LayerNode layerNode : nodes) {
      RowState rowState = new RowState(0, layerNode.isSelectable() ? 1 : 0);
      rowState.collapsed = (layerNode instanceof LayerGroup) && (collapsedIds != null) && collapsedIds.contains(layerNode);
      rowState.depth = depth;
      registerRow(layerNode, rowState);
      if (!(layerNode instanceof LayerGroup)) continue;
      ArrayList<LayerNode> children = ((LayerGroup) layerNode).children;
      registerAll(children, depth + 1, collapsedIds);
    }
  }

  /**
   * Walks list and every group's children in pre-order, unregistering each node before passing it
   * to onVisit, which may be null. The lists themselves are not modified.
   */
  final void forEachItem(ArrayList<LayerNode> list, ItemVisitor onVisit) {
    if (list == null) {
      return;
    }
    int n = list.size();
    int i = 0;
    while (i < n) {
      LayerNode node = list.get(i);
      unregister(node);
      if (onVisit != null) {
        onVisit.visit(node);
      }
      if (node instanceof LayerGroup) {
        forEachItem(((LayerGroup) node).children, onVisit);
      }
      i ++;
    }
  }

  /**
   * Takes over the saved collections as they are, rebinds the saved session, reapplies the map
   * bounds and reports the restored selection to the listener, then redraws everything. Without a
   * saved state it binds a new MapStats session.
   */
  final void restoreState(ListState savedState) {
    if (savedState != null) {
      this.selected = savedState.selected;
      this.rootItems = savedState.rootItems;
      this.visibleItems = savedState.visibleItems;
      this.rowStates = savedState.rowStates;
      this.idIndex = savedState.idIndex;
      this.layers = savedState.layers;
      this.rasterLayers = savedState.rasterLayers;
      bindSession(savedState.session);
      setCurrentMap(savedState.currentMap);
      this.filterState = savedState.filterState;
      this.expanded = savedState.expanded;
      if (this.listener != null) {
        this.listener.onSelectionChanged(savedState.selected);
      }
      notifyDataSetChanged();
    } else {
      bindSession(new MapStats());
    }
  }

  /**
   * Also enables or disables the activity's bounds control depending on whether bounds is null.
   */
  final void setCurrentMap(Bounds bounds) {
    this.currentMap = bounds;
    activity.setBoundsEnabled(bounds != null);
  }

  /**
   * Does nothing for unregistered nodes. A node inside a collapsed group keeps the new status and
   * shows it once it becomes visible again.
   */
  public final void setStatus(LayerNode node, int newStatus) {
    RowState state = this.rowStates.get(node);
    if (state == null) {
      return;
    }
    state.status = newStatus;
    int pos = visibleItems.indexOf(node);
    if (pos >= 0) {
      notifyItemChanged(pos);
    }
  }

  /**
   * A group anchor gets the new node as its first child and is expanded. A leaf with a parent gets
   * it at the anchor's index in that parent. A root leaf gets it at its root index. A null or
   * unregistered anchor appends to the root and refreshes the list.
   */
  final void insertAfter(LayerNode newNode, LayerNode anchor) {
    int insertIndex;
    RowState rowState = new RowState(0, newNode.isSelectable() ? 1 : 0);
    // The anchor is checked by layerId through idIndex.
    if (anchor != null && this.isRegistered(anchor)) {
      if (anchor instanceof LayerGroup) {
        RowState anchorState = this.rowStates.get(anchor);
        // Expanding the anchor group makes its new first child visible after the rebuild.
        if (anchorState.collapsed) {
          anchorState.collapsed = false;
        }
        rowState.depth = anchorState.depth + 1;
        ((LayerGroup) anchor).insertChild(0, newNode);
      } else {
        LayerGroup parent = anchor.parent;
        if (parent != null) {
          rowState.depth = this.rowStates.get(anchor).depth;
          int index = parent.indexOfChild(anchor);
          // The new node takes the anchor's index, so it lands just before the anchor; if the
          // anchor is not found among the children, the new node goes first.
          parent.insertChild(index >= 0 ? index : 0, newNode);
        } else {
          // A root leaf keeps depth 0 from the new RowState.
          insertIndex = this.rootItems.indexOf(anchor);
          if (insertIndex >= 0) {
            this.rootItems.add(insertIndex, newNode);
          } else {
            this.rootItems.add(newNode);
          }
        }
      }
      // This add is replaced by the rebuildVisible call below, which puts the row at its tree
      // position.
      this.visibleItems.add(newNode);
      this.registerRow(newNode, rowState);
      this.rebuildVisible();
      notifyDataSetChanged();
    } else {
      // A root append is also the last row in flattened order, so adding it to the end of
      // visibleItems keeps the visible list consistent without a rebuild; the list is told its
      // count changed.
      this.rootItems.add(newNode);
      this.visibleItems.add(newNode);
      this.registerRow(newNode, rowState);
      notifyDataSetChanged();
    }
  }

  /**
   * Posts the work to each stripe view, so it runs later on the UI thread and reads the view's
   * width and the session's sums at that time. The WFS view gets four widths: added, edited plus
   * deleted, and total against limitSum, and WFS sources against distinctCount. The WMS view gets
   * WMS sources against distinctValues. A missing view is skipped.
   */
  final void applyStripes(final MapStats stats) {
    final WfsStripesView wfsStripes = this.activity.wfsStripes;
    if (wfsStripes != null) {
      wfsStripes.post(new Runnable() {

        @Override
        public void run() {
          int width = wfsStripes.getWidth();
          wfsStripes.stripeWidths[0] = WfsStripesView.computeWidth(stats.addedSum, stats.limitSum, width);
          wfsStripes.stripeWidths[1] = WfsStripesView.computeWidth(stats.editedAndDeletedSum, stats.limitSum, width);
          wfsStripes.stripeWidths[2] = WfsStripesView.computeWidth(stats.totalSum, stats.limitSum, width);
          wfsStripes.stripeWidths[3] = WfsStripesView.computeWidth(stats.wfsSourceCount, stats.distinctCount, width);
          wfsStripes.invalidate();
        }
      });
    }
    final WmsStripesView wmsStripes = this.activity.wmsStripes;
    if (wmsStripes != null) {
      wmsStripes.post(new Runnable() {

        @Override
        public void run() {
          wmsStripes.stripeWidths[0] = WmsStripesView.computeWidth(stats.wmsSourceCount, stats.distinctValues,
                  wmsStripes.getWidth());
          wmsStripes.invalidate();
        }
      });
    }
  }

  /**
   * A cleared update carries a node whose row is redrawn; value is set to null first so the reused
   * Update no longer holds the node. A changed update redraws the summary stripes.
   */
  @Override
  public void onUpdate(MapStats stats, MapStats.Update info) {
    if (info.cleared) {
      LayerNode node = info.value;
      info.value = null;
      if (node != null) {
        this.refreshItem(node);
      }
    }
    if (info.changed) {
      this.applyStripes(stats);
    }
  }

  /**
   * Checks by layerId only, so a different node whose id is already in idIndex also counts as
   * registered.
   */
  final boolean isRegistered(LayerNode layer) {
    if (layer == null) {
      return false;
    }
    return idIndex.indexOfKey(layer.layerId) >= 0;
  }

  /**
   * Returns null for an unknown id, which the popup handler uses to ignore menu clicks for layers
   * removed meanwhile.
   */
  public final LayerNode findById(int id) {
    return idIndex.get(id);
  }

  /**
   * Rows that are not currently visible are skipped.
   */
  final void refreshItem(LayerNode node) {
    int idx = visibleItems.indexOf(node);
    if (idx >= 0) {
      notifyItemChanged(idx);
    }
  }

  final boolean hasCurrentMap() {
    return this.currentMap != null;
  }

  /**
   * idIndex.size() sizes the new list for one row per registered node; it is only a capacity hint.
   */
  final void rebuildVisible() {
    ArrayList<LayerNode> newVisible = new ArrayList<>(idIndex.size());
    flatten(newVisible, this.rootItems, 0);
    // A new list object replaces the old one, so a ListState saved earlier keeps the old rows.
    this.visibleItems = newVisible;
  }

  /**
   * Undoes registerRow. It drops the node from the index, its typed list and rowStates, detaches
   * the session from groups and timeline layers, and lowers the counter for the node's description
   * and label. When that counter reaches 0, the source count drops and the entry is removed. Layer
   * counts drop only when the counter exists. Children are not visited here.
   */
  final void unregister(LayerNode node) {
    idIndex.remove(node.layerId);
    if (node instanceof TimelineModel) {
      layers.remove(node);
    } else if (node instanceof WmsLayer) {
      rasterLayers.remove(node);
    }
    rowStates.remove(node);
    MapStats stats = this.session;
    if (node instanceof LayerGroup) {
      LayerGroup group = ((LayerGroup) node);
      group.removeListener(stats);
      return;
    }
    HashMap<String, HashMap<String, MapStats.Counter>> counterGroups;
    if (node instanceof TimelineModel) {
      TimelineModel layer = ((TimelineModel) node);
      layer.removeScrollListener(stats);
      stats.onScroll(layer, layer.scrollState, new Counts());
      counterGroups = stats.wfsCounters;
    } else if (node instanceof WmsLayer) {
      counterGroups = stats.wmsCounters;
    } else {
      return;
    }
    String groupLabel = node.getDescription();
    HashMap<String, MapStats.Counter> map = counterGroups.get(groupLabel);
    if (map != null) {
      String nodeLabel = node.getLabel();
      MapStats.Counter counter = map.get(nodeLabel);
      if (counter != null) {
        counter.count--;
        if (node instanceof TimelineModel) {
          stats.wfsLayerCount--;
          if (counter.count == 0) {
            stats.wfsSourceCount--;
          }
        } else {
          stats.wmsLayerCount--;
          if (counter.count == 0) {
            stats.wmsSourceCount--;
          }
        }
        if (counter.count == 0) {
          map.remove(nodeLabel);
        }
      }
    }
    // Same notification as in registerRow, so the summary stripes follow the removal.
    if (stats.listener != null) {
      MapStats.StatsListener statsListener = stats.listener;
      MapStats.Update info = stats.cache.reset();
      info.changed = true;
      statsListener.onUpdate(stats, info);
    }
  }

  /**
   * Makes node the only selection. Coming from a single selection, the old and new rows are
   * redrawn one by one; coming from several, everything is redrawn. A node not in visibleItems
   * leaves the selection empty. The listener is not told.
   */
  final void select(LayerNode node) {
    int previousSize = selected.size();
    if (previousSize == 1) {
      LayerNode previous = selected.get(0);
      selected.clear();
      notifyItemChanged(visibleItems.indexOf(previous));
    } else if (previousSize > 1) {
      selected.clear();
    }
    int idx = visibleItems.indexOf(node);
    if (idx >= 0) {
      selected.add(node);
      // Scrolls so the newly selected row is on screen.
      recycler.scrollToPosition(idx);
      if (previousSize <= 1) {
        notifyItemChanged(idx);
        return;
      }
    }
    if (previousSize > 1) {
      notifyDataSetChanged();
    }
  }

  final boolean hasSelection() {
    return selected.size() > 0;
  }

  final LayerNode getSingleSelected() {
    if (selected.size() == 1) {
      return selected.get(0);
    }
    return null;
  }

  /**
   * Resets the row's status to its starting value, 1 for selectable nodes and 0 otherwise, which
   * replaces a schedule, loading or error image.
   */
  public final void refreshExpanded(LayerNode node) {
    if (node.isSelectable()) {
      setStatus(node, 1);
    } else {
      setStatus(node, 0);
    }
  }

  /**
   * The listener receives the same list object, now empty.
   */
  final void clearSelection() {
    if (selected.size() > 0) {
      selected.clear();
      notifyDataSetChanged();
      listener.onSelectionChanged(selected);
    }
  }

  /**
   * Dispatches by the clicked view's id; each tag holds the row's ItemHolder, set in its
   * constructor.
   */
  @Override
  public void onClick(View view) {
    ItemHolder holder = (ItemHolder) view.getTag();
    switch (view.getId()) {
      case R.id.checkbox:
        LayerNode node = holder.item;
        // The visible flag is flipped here and the checkbox image is updated in place, without
        // rebinding the row.
        node.visible = !node.visible;
        boolean checked = node.visible;
        holder.checkbox.setImageDrawable(checked ? checkIcon : checkBlankIcon);
        if (this.listener != null) {
          this.listener.onCheckChanged(node, checked);
        }
        break;
      case R.id.content:
        if (this.listener != null) {
          // view.isSelected() tells whether the row was selected at its last bind; the listener
          // decides what the click does.
          this.listener.onItemClicked(holder.item, view.isSelected());
        }
        break;
      case R.id.arrow:
        if (holder.item instanceof LayerGroup) {
          LayerGroup group = (LayerGroup) holder.item;
          RowState state = rowStates.get(group);
          if (state == null) break;
          boolean previous = state.collapsed;
          // Toggles collapsed; rows are rebuilt below in either direction.
          state.collapsed = previous ^ true;
          // collapsing hides the children, so drop them from the selection
          if (selected.size() > 0 && state.collapsed && !previous) {
            // Descendants follow the group in visibleItems until a row at the group's depth or
            // less. Example: a depth 1 group at row 3, with depth 2 rows at 4 and 5 and a depth 1
            // row at 6, has rows 4 and 5 removed from the selection.
            int start = visibleItems.indexOf(group);
            if (start >= 0) {
              int ownDepth = state.depth;
              boolean removed = false;
              int total = visibleItems.size();
              for (int i = start + 1; i < total; ++i) {
                LayerNode item = visibleItems.get(i);
                if (rowStates.get(item).depth <= ownDepth) break;
                boolean deleted = selected.remove(item);
                removed = removed | deleted;
              }
              if (removed) {
                // The listener is told only when something was actually removed.
                this.listener.onSelectionChanged(selected);
              }
            }
          }
          rebuildVisible();
          notifyDataSetChanged();
        }
        break;
      case R.id.popup:
        final LayerNode popupNode = holder.item;
        // The menu is built in a posted runnable, after the click itself has been handled.
        view.post(new Runnable() {

          @Override
          public void run() {
            if (popupNode instanceof LayerGroup
                    || popupNode instanceof TimelineModel
                    || popupNode instanceof WmsLayer) {
              // Only the id is kept for the item handler, which looks the layer up again, so
              // choosing an entry for a layer removed while the menu was open returns false.
              final int layerId = popupNode.layerId;
              TimelineModel popupTimeline = (popupNode instanceof TimelineModel)
                      ? (TimelineModel) popupNode
                      : null;
              PopupMenu popup = new PopupMenu(activity, view);
              Menu menu = popup.getMenu();
              if (popupTimeline != null) {
                menu.add(0, R.id.menu_settings, 0,
                        ParseUtils.withIcon(Icons.tuneIcon, App.instance.getString(R.string.menu_details)));
              }
              if ((popupNode instanceof LayerGroup) || (popupTimeline != null)) {
                // Groups and timeline layers always get the extent entry; a null bounds only swaps
                // its icon for the disabled one.
                menu.add(0, R.id.menu_extent, 1,
                        ParseUtils.withIcon(((popupTimeline != null) ? popupTimeline.bounds : ((LayerGroup) popupNode).bounds) == null
                                        ? Icons.languageDisabledIcon : Icons.languageIcon,
                                App.instance.getString(R.string.menu_extent)));
              }
              if (popupTimeline != null) {
                // The row count entry shows the current count in its label. The columns and filter
                // entries are offered only when the layer's columns are known.
                menu.add(0, R.id.menu_count, 2,
                        ParseUtils.withIcon(Icons.numberedListIcon,
                                App.instance.getString(R.string.menu_rowcount) + " (" + Dialogs.formatCount(popupTimeline.listRowCount) + ")"));
                if (popupTimeline.columns != null) {
                  menu.add(0, R.id.menu_cols, 3,
                          ParseUtils.withIcon(Icons.columnIcon, App.instance.getString(R.string.menu_cols)));
                  menu.add(0, R.id.menu_filter, 4,
                          ParseUtils.withIcon((popupTimeline.filterGroup != null) ? Icons.filterIcon : Icons.filterDisabledIcon, App.instance.getString(R.string.menu_filter)));
                }
              } else if (popupNode instanceof WmsLayer) {
                menu.add(0, R.id.menu_wms, 0,
                        ParseUtils.withIcon(Icons.tuneIcon, App.instance.getString(R.string.menu_wms_setts)));
              }
              popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                  LayerNode layer = findById(layerId);
                  if (layer == null) {
                    return false;
                  }
                  switch (item.getItemId()) {
                    case R.id.menu_cols:
                      if (layer instanceof TimelineModel) {
                        TimelineModel timeline = ((TimelineModel) layer);
                        TableStruct columns = timeline.columns;
                        if (columns != null) {
                          Bundle bundle = new Bundle();
                          bundle.putInt("layerid", timeline.layerId);
                          ColumnsDialog.showColumnsDialog(activity.getFragmentManager(),
                                  2, bundle, timeline.pattern, columns);
                        }
                        // The click is consumed even when no columns are known and no dialog
                        // opens.
                        return true;
                      }
                      break;
                    case R.id.menu_count:
                      if (layer instanceof TimelineModel) {
                        TimelineModel timeline = ((TimelineModel) layer);
                        Bundle bundle = new Bundle();
                        bundle.putInt("layerid", timeline.layerId);
                        RowCountDialog.showDialog(activity.getFragmentManager(), 2, bundle, App.instance.getString(R.string.title_row_count_layer), timeline.listRowCount);
                        return true;
                      }
                      break;
                    case R.id.menu_extent:
                      if ((layer instanceof LayerGroup) || (layer instanceof TimelineModel)) {
                        activity.zoomToLayer(layer);
                        return true;
                      }
                      break;
                    case R.id.menu_filter:
                      if (layer instanceof TimelineModel) {
                        TimelineModel timeline = ((TimelineModel) layer);
                        TableStruct columns = timeline.columns;
                        if (columns != null) {
                          Bundle bundle = new Bundle();
                          bundle.putInt("layerid", timeline.layerId);
                          FilterDialog.showFilterDialog(activity.getFragmentManager(), 2, bundle,
                                  layer.getTitle(), columns, timeline.filterGroup, timeline.bounds);
                        }
                        return true;
                      }
                      break;
                    case R.id.menu_settings:
                      if (layer instanceof TimelineModel) {
                        TimelineModel timeline = ((TimelineModel) layer);
                        WfsLayerDialog.show(activity.getFragmentManager(), App.instance.getString(R.string.title_wfs_name), timeline.layerId);
                        return true;
                      }
                      break;
                    case R.id.menu_wms:
                      if (layer instanceof WmsLayer) {
                        OptionDialog.show(activity.getFragmentManager(), (WmsLayer) layer);
                        return true;
                      }
                      break;
                  }
                  return false;
                }
              });
              popup.show();
            }
          }
        });
        break;

      case R.id.stripe:
        // Tapping a stripe shows its counts in a dialog; node kinds without counts return at once.
        LayerNode layer = holder.item;
        Counts counts;
        if (layer instanceof TimelineModel) {
          counts = ((TimelineModel) layer).scrollState;
        } else if (layer instanceof LayerGroup) {
          counts = ((LayerGroup) layer).extent;
        } else {
          return;
        }
        if (counts != null) {
          String hits;
          // A timeline layer that is not ready shows "?" for hits instead of its limit.
          if ((layer instanceof TimelineModel) && !((TimelineModel) layer).ready) {
            hits = "?";
          } else {
            hits = String.valueOf(counts.limit);
          }
          // One line each for downloaded (total), hits, added, edited and deleted.
          String dialogBody = Labels.labelStripeDownloaded + ": " + counts.total + Labels.lineSeparator
                  + Labels.labelStripeHits + ": " + hits + Labels.lineSeparator
                  + Labels.labelStripeAdded + ": " + counts.added + Labels.lineSeparator
                  + Labels.labelStripeEdited + ": " + counts.edited + Labels.lineSeparator
                  + Labels.labelStripeDeleted + ": " + counts.deleted;
          Dialogs.showDialogWithIcon(activity.getFragmentManager(), layer.getTitle(),
                  dialogBody, Labels.actionClose, R.drawable.ic_info_outline_black_36dp);
        }
        break;
    }
  }

}
