// Stand-in for the design library's TabLayout: a row of tabs made from the child views declared in the layout XML.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Extends LinearLayout, whereas the library's TabLayout is a HorizontalScrollView, so here the
 * tabs share the width and never scroll.
 */
public class TabLayout extends LinearLayout {

    private final ArrayList<Tab> tabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    // Each child declared in XML becomes one tab; the first one is selected.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final Tab tab = new Tab(this, i);
            tabs.add(tab);
            tab.setCustomView(getChildAt(i));
        }
        if (!tabs.isEmpty()) {
            select(tabs.get(0));
        }
    }

    /** The tab at the index, or null. */
    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    /** Adds a listener called when another tab becomes selected. */
    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    final void select(Tab tab) {
        // Selecting the current tab again does nothing here, whereas the library calls
        // onTabReselected.
        if (tab == selected) {
            return;
        }
        selected = tab;
        for (final Tab t : tabs) {
            t.view.setSelected(t == tab);
            t.view.setAlpha(t == tab ? 1f : 0.6f);
        }
        for (final OnTabSelectedListener listener : new ArrayList<>(listeners)) {
            listener.onTabSelected(tab);
        }
    }

    /** Tab selection listener. */
    public interface OnTabSelectedListener {
        /**
         * The only callback here; the library's listener also has onTabUnselected and
         * onTabReselected.
         */
        void onTabSelected(Tab tab);
    }

    /** One tab. */
    public static final class Tab {
        private final int position;
        private final TabLayout parent;
        View view;

        Tab(TabLayout parent, int position) {
            this.parent = parent;
            this.position = position;
        }

        public int getPosition() {
            return position;
        }

        /** Sets the label. */
        public Tab setText(CharSequence text) {
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            } else {
                final TextView label = new TextView(parent.getContext());
                label.setText(text);
                setCustomView(label);
            }
            return this;
        }

        /** Shows the view in place of the tab's current view. */
        public Tab setCustomView(View custom) {
            final LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            if (custom.getParent() == parent) {
                custom.setLayoutParams(params);
            } else {
                final int index = parent.indexOfChild(view);
                parent.removeViewAt(index);
                parent.addView(custom, index, params);
            }
            if (custom instanceof TextView) {
                ((TextView) custom).setGravity(Gravity.CENTER);
            }
            if (view != null) {
                custom.setSelected(view.isSelected());
                custom.setAlpha(view.getAlpha());
            }
            custom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent.isEnabled()) {
                        select();
                    }
                }
            });
            view = custom;
            return this;
        }

        /** Selects this tab. */
        public void select() {
            parent.select(this);
        }

        public boolean isSelected() {
            return parent.selected == this;
        }
    }
}
