package pl.renrarex.procesy5;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Script that removes every layer from the map.
 */
final class MapFragment$8 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;

    MapFragment$8(MapFragment mapFragment) {
        this.fragment = mapFragment;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append("p5.EditorApp.cmdClearLayers();");
    }
}
