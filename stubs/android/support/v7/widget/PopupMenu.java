// Stand-in for the support library's PopupMenu, built on android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Holds only the menu, show and click listener; the support class also offers dismiss, inflate and
 * gravity constructors.
 */
public class PopupMenu {
    private final android.widget.PopupMenu popup;
    private OnMenuItemClickListener listener;

    public PopupMenu(Context context, View anchor) {
        popup = new android.widget.PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener != null && listener.onMenuItemClick(item);
            }
        });
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows the popup anchored to its view. */
    public void show() {
        popup.show();
    }

    /** Menu item click listener. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
