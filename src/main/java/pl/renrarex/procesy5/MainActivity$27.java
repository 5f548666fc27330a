package pl.renrarex.procesy5;

import android.view.View;

final class MainActivity$27 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$27(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        // Toggles the panel: a hidden panel is shown and a visible one is hidden.
        boolean isPanelVisible = this.activity.isPanelVisible();
        if (!isPanelVisible) {
            isPanelVisible = true;
        } else {
            isPanelVisible = false;
        }
        MainActivity.setPanelVisible(this.activity, isPanelVisible);
    }
}
