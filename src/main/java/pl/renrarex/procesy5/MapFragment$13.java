package pl.renrarex.procesy5;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Script that asks the map for its current view parameters.
 */
final class MapFragment$13 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;

    MapFragment$13(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append("p5.EditorApp.getViewParams();");
    }
}
