package pl.renrarex.procesy5;

import java.util.ArrayList;
import java.util.HashSet;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Delegates to appendFeatures. The set and list are used as they are when writeTo runs, not when
 * the writer was built.
 */
final class MapFragment$17 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final HashSet featureIds;
    final ArrayList features;

    MapFragment$17(MapFragment mapFragment, HashSet hashSet, ArrayList arrayList) {
        this.fragment = mapFragment;
        this.featureIds = hashSet;
        this.features = arrayList;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        MapFragment.appendFeatures(this.fragment, sb, this.featureIds, this.features);
    }
}
