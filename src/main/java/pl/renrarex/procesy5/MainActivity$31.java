package pl.renrarex.procesy5;

import android.support.v7.widget.aw;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * Popup anchored to the given view, with read-layers (item id 0) and save-layers (item id 1)
 * entries.
 */
final class MainActivity$31 implements Runnable {
    final MainActivity activity;
    final View anchor;

    MainActivity$31(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.anchor = view;
    }

    @Override
    public final void run() {
        aw popup = new aw(this.activity, this.anchor);
        Menu menu = popup.a_4;
        menu.add(0, 0, 0, ParseUtils.withIcon(Icons.downloadIcon, App.instance.getString(R.string.menu_read_layers)));
        menu.add(0, 1, 1, ParseUtils.withIcon(Icons.saveIcon, App.instance.getString(R.string.menu_save_layers)));
        popup.c = new aw.a() {
            @Override
            public final boolean a(MenuItem item) {
                int itemId = item.getItemId();
                // Ids go to MainActivity only if it can handle them. The click is consumed either
                // way, because the method returns true.
                if (MainActivity.canHandleMenuItem(activity, itemId)) {
                    MainActivity.handleMenuItem(activity, itemId);
                }
                return true;
            }
        };
        popup.b.a();
    }
}
