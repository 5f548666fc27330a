package pl.renrarex.procesy5;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Applies the list captured at construction, whichever dialog button was pressed.
 */
final class MainActivity$4 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final ArrayList items;

    MainActivity$4(MainActivity mainActivity, ArrayList list) {
        this.activity = mainActivity;
        this.items = list;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.applyItems(this.activity, this.items);
    }
}
