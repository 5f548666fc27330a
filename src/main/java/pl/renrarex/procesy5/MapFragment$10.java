package pl.renrarex.procesy5;

import java.util.ArrayList;

import pl.renrarex.procesy5.map.MapScriptBuilder;

/**
 * Writes, for example, layerId 3 and ids [a,b] as p5.EditorApp.cmdRemoveFeatures(3,['a','b']); and
 * an empty list as []. Ids are inserted verbatim between single quotes.
 */
final class MapFragment$10 implements MapScriptBuilder.ScriptWriter {
    final MapFragment fragment;
    final int layerId;
    final ArrayList ids;

    MapFragment$10(MapFragment mapFragment, int i, ArrayList arrayList) {
        this.fragment = mapFragment;
        this.layerId = i;
        this.ids = arrayList;
    }

    @Override
    public final void writeTo(StringBuilder sb) {
        sb.append("p5.EditorApp.cmdRemoveFeatures(");
        sb.append(this.layerId).append(",[");
        int size = this.ids.size();
        int i = 0;
        while (i < size) {
            sb.append('\'');
            sb.append((String) this.ids.get(i));
            sb.append('\'');
            i++;
            if (i < size) {
                sb.append(',');
            }
        }
        sb.append("]);");
    }
}
