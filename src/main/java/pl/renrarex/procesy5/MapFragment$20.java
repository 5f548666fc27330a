package pl.renrarex.procesy5;

import java.util.Collection;
import java.util.HashSet;

import pl.renrarex.procesy5.map.MapScriptBuilder;

final class MapFragment$20 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final HashSet featureIds;
    final int layerId;
    final Collection features;
    final boolean clustered;
    final int clusterDistance;
    final int clusterFontSize;
    final int minZoom;
    final int maxZoom;
    final int clusterZoom;
    final boolean labelsEnabled;

    MapFragment$20(MapFragment mapFragment, HashSet hashSet, int i, Collection collection, boolean z, int i2, int i3, int i4, int i5, int i6, boolean z2) {
        this.fragment = mapFragment;
        this.featureIds = hashSet;
        this.layerId = i;
        this.features = collection;
        this.clustered = z;
        this.clusterDistance = i2;
        this.clusterFontSize = i3;
        this.minZoom = i4;
        this.maxZoom = i5;
        this.clusterZoom = i6;
        this.labelsEnabled = z2;
    }

    /**
     * Order matters: the feature collection is first written into the script variable obj, then
     * appendVectorLayer reads obj and its value is assigned to result. Renaming obj means changing
     * both calls.
     */
    @Override
    public final void writeTo(StringBuilder sb) {
        MapScriptBuilder.appendFeatureCollection(sb, this.featureIds, this.layerId, "obj", this.features);
        sb.append("var result=");
        MapScriptBuilder.appendVectorLayer(sb, "obj", this.layerId, this.clustered, this.clusterDistance, this.clusterFontSize, this.minZoom, this.maxZoom, this.clusterZoom, this.labelsEnabled);
    }
}
