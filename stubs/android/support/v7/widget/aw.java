// Stand-in for the support library's PopupMenu (shrunk name aw), built on android.widget.PopupMenu.
package android.support.v7.widget;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

public class aw {
    public final Menu a_4;
    public final Shower b;
    public a c;

    public aw(Context context, View anchor) {
        final PopupMenu popup = new PopupMenu(context, anchor);
        a_4 = popup.getMenu();
        b = new Shower(popup);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return c != null && c.a(item);
            }
        });
    }

    /** Menu item click listener. */
    public interface a {
        boolean a(MenuItem item);
    }

    /** Shows the popup anchored to its view. */
    public static final class Shower {
        private final PopupMenu popup;

        Shower(PopupMenu popup) {
            this.popup = popup;
        }

        public void a() {
            popup.show();
        }
    }
}
