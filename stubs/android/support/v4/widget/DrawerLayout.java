// Stand-in for the support library's DrawerLayout: content plus side panels shown over it, without animation.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private final ArrayList<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;
    private float edgeDownX = -1;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // The first child is the content; the children with a start or end layout_gravity are panels, hidden until opened.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 1; i < getChildCount(); i++) {
            if (edgeOf(getChildAt(i)) != 0) {
                getChildAt(i).setVisibility(GONE);
            }
        }
    }

    private int edgeOf(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0 : edge(gravity);
    }

    private int edge(int gravity) {
        final int g = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.LEFT || g == Gravity.RIGHT ? g : 0;
    }

    private View findDrawer(int gravity) {
        for (int i = 1; i < getChildCount(); i++) {
            if (edgeOf(getChildAt(i)) == edge(gravity) && edge(gravity) != 0) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        final View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    /** Listener called after a drawer has closed. */
    public interface DrawerListener {
        /**
         * Gets no drawer view, unlike the library's onDrawerClosed, and the library's listener
         * also has slide, opened and state-change callbacks.
         */
        void onDrawerClosed();
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    /** Lock mode of the edge (the stand-in keeps one mode for both edges). */
    public int getDrawerLockMode(int edgeGravity) {
        return lockMode;
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            // Only the start panel is closed here, whereas the library's one-argument
            // setDrawerLockMode applies the mode to both edges.
            closeDrawer(Gravity.START);
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN && findDrawer(Gravity.START) != null) {
            openDrawer(Gravity.START);
        }
    }

    public void openDrawer(int gravity) {
        requireDrawer(gravity).setVisibility(VISIBLE);
    }

    public void closeDrawer(int gravity) {
        // A missing panel is ignored here, whereas the library's closeDrawer throws
        // IllegalArgumentException.
        final View drawer = findDrawer(gravity);
        if (drawer != null && drawer.getVisibility() == VISIBLE) {
            drawer.setVisibility(GONE);
            for (final DrawerListener listener : new ArrayList<>(listeners)) {
                listener.onDrawerClosed();
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        final View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    // User gestures on the start panel: a touch beside the open panel closes it, a swipe from the start edge opens it.
    private boolean handleTouch(MotionEvent ev) {
        final View drawer = findDrawer(Gravity.START);
        if (drawer == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            edgeDownX = -1;
            if (drawer.getVisibility() == VISIBLE) {
                if (lockMode != LOCK_MODE_LOCKED_OPEN && ev.getX() > drawer.getRight()) {
                    closeDrawer(Gravity.START);
                    return true;
                }
            } else if (lockMode == LOCK_MODE_UNLOCKED && ev.getX() < 20 * getResources().getDisplayMetrics().density) {
                edgeDownX = ev.getX();
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && edgeDownX >= 0
                && ev.getX() - edgeDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            edgeDownX = -1;
            openDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || edgeDownX >= 0 || super.onTouchEvent(ev);
    }
}
