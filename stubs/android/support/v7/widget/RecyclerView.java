// Stand-in for the support library's RecyclerView: a vertical list of row views in a ScrollView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    // One row view a position, each made once by the app's adapter and rebound on changes.
    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final SimpleItemAnimator animator = new SimpleItemAnimator();
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recycler = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.recycler = this;
            refreshAll();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public ItemAnimator getItemAnimator() {
        return animator;
    }

    /** Scrolls so that the row at the position is shown. */
    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                final View row = rows.getChildAt(position);
                if (row != null && (row.getTop() < getScrollY() || row.getBottom() > getScrollY() + getHeight())) {
                    scrollTo(0, row.getTop());
                }
            }
        });
    }

    /** Adapter position of a row view (or a view inside a row), negative when it is no row of a list. */
    public static int getChildAdapterPosition(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; view = (View) parent, parent = parent.getParent()) {
            if (parent.getParent() instanceof RecyclerView) {
                return ((ViewGroup) parent).indexOfChild(view);
            }
        }
        return -1;
    }

    // Requeries the count, adds or drops row views to match, and rebinds every row.
    final void refreshAll() {
        final int count = adapter.getItemCount();
        while (holders.size() < count) {
            final ViewHolder holder = adapter.onCreateViewHolder(rows);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
        while (holders.size() > count) {
            rows.removeView(holders.remove(holders.size() - 1).itemView);
        }
        for (int i = 0; i < count; i++) {
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    // Rebinds the row at the position; a position out of range or a changed count refreshes all.
    final void refresh(int position) {
        if (position < 0 || position >= holders.size() || adapter.getItemCount() != holders.size()) {
            refreshAll();
        } else {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    /** Adapter: count, holder creation and binding, as the app's subclasses implement them. */
    public abstract static class Adapter {
        RecyclerView recycler;

        public abstract int getItemCount();

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        /** Rebinds one row at the next pass of the looper, as the real list does at its next layout. */
        public final void notifyItemChanged(final int position) {
            if (recycler != null) {
                recycler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recycler != null) {
                            recycler.refresh(position);
                        }
                    }
                });
            }
        }

        /** Requeries the count and rebinds all rows. */
        public final void notifyDataSetChanged() {
            if (recycler != null) {
                recycler.refreshAll();
            }
        }
    }

    /** Base of the list's item animators. */
    public abstract static class ItemAnimator {
    }

    /** Holder of one row view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
