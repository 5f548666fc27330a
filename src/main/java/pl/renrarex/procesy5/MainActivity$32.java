package pl.renrarex.procesy5;

/**
 * Runnable that switches the map fragment to tab index when it runs.
 */
final class MainActivity$32 implements Runnable {
    final MainActivity activity;
    final MapFragment fragment;
    final int index;

    MainActivity$32(MainActivity mainActivity, MapFragment mapFragment, int i) {
        this.activity = mainActivity;
        this.fragment = mapFragment;
        this.index = i;
    }

    @Override
    public final void run() {
        this.fragment.selectTab(this.index);
    }
}
