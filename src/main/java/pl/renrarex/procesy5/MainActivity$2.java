package pl.renrarex.procesy5;

import android.content.DialogInterface;

/**
 * Applies allItems when the selection covers everything, otherwise only selectedItems.
 */
final class MainActivity$2 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean all = this.activity.selection.isAll();
        MainActivity.applySelection(this.activity,
                all ? this.activity.selection.allItems : this.activity.selection.selectedItems);
    }
}
