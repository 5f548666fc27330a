// Stand-in for the support library's RecyclerView (shrunk names as the app calls them): a vertical list of row views in a ScrollView.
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
    private final ArrayList<v> holders = new ArrayList<>();
    private final ah animator = new ah();
    private a adapter;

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

    public void setAdapter(a adapter) {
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

    public a getAdapter() {
        return adapter;
    }

    public ah getItemAnimator() {
        return animator;
    }

    /** Scrolls so that the row at the position is shown. */
    public void a(final int position) {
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
    public static int d(View view) {
        for (ViewParent parent = view.getParent(); parent instanceof View; view = (View) parent, parent = parent.getParent()) {
            if (parent.getParent() instanceof RecyclerView) {
                return ((ViewGroup) parent).indexOfChild(view);
            }
        }
        return -1;
    }

    // Requeries the count, adds or drops row views to match, and rebinds every row.
    final void refreshAll() {
        final int count = adapter.a();
        while (holders.size() < count) {
            final v holder = adapter.a(rows);
            holders.add(holder);
            rows.addView(holder.a);
        }
        while (holders.size() > count) {
            rows.removeView(holders.remove(holders.size() - 1).a);
        }
        for (int i = 0; i < count; i++) {
            adapter.a(holders.get(i), i);
        }
    }

    // Rebinds the row at the position; a position out of range or a changed count refreshes all.
    final void refresh(int position) {
        if (position < 0 || position >= holders.size() || adapter.a() != holders.size()) {
            refreshAll();
        } else {
            adapter.a(holders.get(position), position);
        }
    }

    /** Adapter: count, holder creation and binding, as the app's subclasses implement them. */
    public abstract static class a {
        public final b a_4 = new b(this);
        RecyclerView recycler;

        public abstract int a();

        public abstract v a(ViewGroup parent);

        public abstract void a(v holder, int position);

        /** Rebinds one row (notifyItemChanged) at the next pass of the looper, as the real list does at its next layout. */
        public final void a(final int position) {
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
