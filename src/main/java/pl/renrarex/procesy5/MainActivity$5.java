package pl.renrarex.procesy5;

import pl.renrarex.procesy5.layer.LayerNode;

/**
 * Filter that keeps only expanded layer nodes.
 */
final class MainActivity$5 implements MainActivity.LayerFilter {
    final MainActivity activity;

    MainActivity$5(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean accept(LayerNode node) {
        return node.expanded;
    }
}
