package pl.renrarex.procesy5;

import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Layer fields are read from the WmsLayer when writeTo runs, not when the writer is built.
 */
final class MapFragment$4 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final WmsLayer layer;
    final String srsName;
    final BoundingBox bbox;
    final int mapWidth;
    final int mapHeight;

    MapFragment$4(MapFragment mapFragment, WmsLayer wmsLayer, String str, BoundingBox boundingBox, int i, int i2) {
        this.fragment = mapFragment;
        this.layer = wmsLayer;
        this.srsName = str;
        this.bbox = boundingBox;
        this.mapWidth = i;
        this.mapHeight = i2;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        // A null bbox is sent as the extent 0,0,0,0 instead of being left out.
        MapScriptBuilder.appendWmsLayer(sb, this.layer.url, this.layer.layerId, this.layer.title, this.srsName, this.bbox == null ? 0.0d : this.bbox.minX, this.bbox == null ? 0.0d : this.bbox.minY, this.bbox == null ? 0.0d : this.bbox.maxX, this.bbox == null ? 0.0d : this.bbox.maxY, this.layer.projection, this.layer.visible, this.mapWidth, this.mapHeight);
    }
}
