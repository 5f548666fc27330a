package pl.renrarex.procesy5;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Writes p5.EditorApp.cmdSetFeaturesStyle(layer,fill,stroke,width);. Both colors go through
 * MapScriptBuilder.formatColor, and the width is written as a plain integer.
 */
final class MapFragment$11 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final int layerId;
    final int fillColor;
    final int strokeColor;
    final int strokeWidth;

    MapFragment$11(MapFragment mapFragment, int i, int i2, int i3, int i4) {
        this.fragment = mapFragment;
        this.layerId = i;
        this.fillColor = i2;
        this.strokeColor = i3;
        this.strokeWidth = i4;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append("p5.EditorApp.cmdSetFeaturesStyle(").append(this.layerId).append(",")
                .append(MapScriptBuilder.formatColor(this.fillColor)).append(",")
                .append(MapScriptBuilder.formatColor(this.strokeColor)).append(",")
                .append(this.strokeWidth).append(");");
    }
}
