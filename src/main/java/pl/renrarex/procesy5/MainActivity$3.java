package pl.renrarex.procesy5;

import android.content.DialogInterface;

/**
 * Confirms allItems when the selection covers everything, otherwise only selectedItems.
 */
final class MainActivity$3 implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivity$3(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        boolean all = this.activity.selection.isAll();
        MainActivity.confirmSelection(this.activity,
                all ? this.activity.selection.allItems : this.activity.selection.selectedItems);
    }
}
