package pl.renrarex.procesy5;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Group-layer script writer. Passes the expanded state, cluster distance and cluster font size to
 * MapScriptBuilder.appendGroupLayer.
 */
final class MapFragment$19 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final int layerId;
    final boolean expanded;
    final int clusterDistance;
    final int clusterFontSize;

    MapFragment$19(MapFragment mapFragment, int i, boolean z, int i2, int i3) {
        this.fragment = mapFragment;
        this.layerId = i;
        this.expanded = z;
        this.clusterDistance = i2;
        this.clusterFontSize = i3;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        MapScriptBuilder.appendGroupLayer(sb, this.layerId, this.expanded, this.clusterDistance, this.clusterFontSize);
    }
}
