// Stand-in for the support library's RecyclerView (shrunk names as the app calls them): a vertical list over a ListView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;

public class RecyclerView extends FrameLayout {

    private final ListView list;
    private final ah animator = new ah();
    private final HashMap<View, v> holders = new HashMap<>();
    private a adapter;

    // Rows of the ListView: holders are made by the app's adapter once and rebound on reuse.
    private final BaseAdapter rows = new BaseAdapter() {
        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.a();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            v holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = adapter.a(parent);
                holders.put(holder.a, holder);
            }
            adapter.a(holder, position);
            return holder.a;
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ListView(context);
        list.setDivider(null);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(a adapter) {
        if (this.adapter != null) {
            this.adapter.recycler = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recycler = this;
        }
        holders.clear();
        list.setAdapter(rows);
    }

    public a getAdapter() {
        return adapter;
    }

    public ah getItemAnimator() {
        return animator;
    }

    /** Scrolls so that the row at the position is shown. */
    public void a(int position) {
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
    }

    /** Adapter position of a row view (or a view inside a row), negative when it is no row of a list. */
    public static int d(View view) {
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ListView && parent.getParent() instanceof RecyclerView) {
                return ((ListView) parent).getPositionForView(view);
            }
        }
        return -1;
    }

    final void refreshAll() {
        rows.notifyDataSetChanged();
    }

    // Rebinds the shown row at the position; a position out of range or a changed count refreshes all.
    final void refresh(int position) {
        final int count = adapter.a();
        if (position < 0 || position >= count || list.getCount() != count) {
            rows.notifyDataSetChanged();
            return;
        }
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        final v holder = row == null ? null : holders.get(row);
        if (holder != null) {
            adapter.a(holder, position);
        }
    }

    /** Adapter: count, holder creation and binding, as the app's subclasses implement them. */
    public abstract static class a {
        public final b a_4 = new b(this);
        RecyclerView recycler;

        public abstract int a();

        public abstract v a(ViewGroup parent);

        public abstract void a(v holder, int position);

        /** Rebinds one row (notifyItemChanged). */
        public final void a(int position) {
            if (recycler != null) {
                recycler.refresh(position);
            }
        }

        public int getItemCount() {
            return a();
        }

        public void notifyDataSetChanged() {
            a_4.a();
        }
    }

    /** The adapter's change notifier. */
    public static final class b {
        private final a adapter;

        b(a adapter) {
            this.adapter = adapter;
        }

        /** Requeries the count and rebinds all rows. */
        public void a() {
            if (adapter.recycler != null) {
                adapter.recycler.refreshAll();
            }
        }
    }

    /** Holder of one row view. */
    public abstract static class v {
        public final View a;

        public v(View itemView) {
            this.a = itemView;
        }
    }
}
