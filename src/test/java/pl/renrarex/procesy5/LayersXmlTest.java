/*
 * Exercises the layers-file XML without an activity: LayerReader.read on UTF-8 bytes,
 * LayerWriter.writeBbox and writeLayers, and the part readers for Sort, Style and Table columns.
 * Each part reader gets a pull parser from at(), already on its root start tag. The round-trip
 * test reads LAYERS, rebuilds the collapsed state of the group as an adapter RowState, writes it
 * out and compares the result with the input character by character, so LAYERS is kept in exactly
 * the writer's form.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.tablexml.LayerReader;
import pl.renrarex.procesy5.tablexml.LayerWriter;
import pl.renrarex.procesy5.tablexml.SortReader;
import pl.renrarex.procesy5.tablexml.StyleReader;
import pl.renrarex.procesy5.tablexml.TableColumnsParser;

/** The layers file: LayerWriter and LayerReader and the readers of its parts. */
@RunWith(RobolectricTestRunner.class)
public class LayersXmlTest {

    /**
     * A LIKE filter with its own wildcard, single-character and escape characters, which must pass
     * through a read and a write unchanged.
     */
    private static final String FILTER = "<ogc:Filter><ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">"
            + "<ogc:PropertyName>NAME</ogc:PropertyName><ogc:Literal>O*</ogc:Literal></ogc:PropertyIsLike></ogc:Filter>";

    /**
     * Written exactly as LayerWriter emits it, since the test compares strings: the group's
     * collapsed="1", the escaped &amp; in the title and visible="0" on the WMS layer must all
     * survive.
     */
    private static final String LAYERS = "<Layers><BBOX>18.5, 54.3, 18.8, 54.45</BBOX>"
            + "<Layer type=\"group\" collapsed=\"1\"><FullName>Water</FullName><Name>Water</Name><Title>Water</Title>"
            + "<BBOX>18.6, 54.3, 18.7, 54.4</BBOX>"
            + "<Layer type=\"wfs\" user=\"north\" url=\"http://h/wfs\"><FullName>default_db:hydrants</FullName>"
            + "<Name>hydrants</Name><Title>Hydrants &amp; valves</Title><Comment>checked</Comment><RowCount>50</RowCount>"
            + "<Cluster enabled=\"1\"/><Style><StrokeColor>#ffff0000</StrokeColor><StrokeWidth>5.0</StrokeWidth>"
            + "<FillColor>#5c00ff00</FillColor></Style><Filter>" + FILTER + "</Filter><BBOX>18.61, 54.31, 18.69, 54.39</BBOX>"
            + "<Sort><SortBy asc=\"1\">NAME</SortBy><SortBy asc=\"0\">ID</SortBy></Sort></Layer></Layer>"
            + "<Layer type=\"wms\" url=\"http://h/wms\" visible=\"0\"><FullName>ortho</FullName><Name>ortho</Name>"
            + "<Title>ortho</Title><CRS>EPSG:3857</CRS></Layer></Layers>";

    private static LayerReader.LayerReadResult read(final String xml) {
        return LayerReader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Moves the parser to the first start tag, the position the part readers expect to begin at.
     */
    private static XmlPullParser at(final String xml) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return parser;
    }

    @Test
    public void aTreeWrittenAndReadBackIsTheSame() {
        final LayerReader.LayerReadResult result = read(LAYERS);
        final LayerGroup group = (LayerGroup) result.layers.get(0);
        final TimelineModel hydrants = (TimelineModel) group.children.get(0);
        assertEquals(1, result.groups.size());
        assertFalse(group.expanded);
        assertEquals(0xffff0000, hydrants.strokeColor);
        assertEquals(0x5c00ff00, hydrants.fillColor);
        assertEquals(1, hydrants.filterGroup.terms.size());
        assertArrayEquals(new String[]{"NAME", "ID"}, hydrants.sort.columns);
        assertEquals(50, hydrants.listRowCount);
        assertTrue(hydrants.enabled);

        // the collapsed groups go back as the adapter's row states
        final HashMap<LayerNode, LayerListAdapter.RowState> states = new HashMap<>();
        // The writer learns that the group is collapsed only from this state map; RowState(0, 1)
        // is marked collapsed, matching the collapsed="1" in LAYERS.
        final LayerListAdapter adapter = new LayerListAdapter(null, null, null);
        final LayerListAdapter.RowState state = adapter.new RowState(0, 1);
        state.collapsed = true;
        states.put(group, state);
        final StringBuilder xml = new StringBuilder("<Layers>");
        LayerWriter.writeBbox(xml, result.bbox);
        LayerWriter.writeLayers(xml, result.layers, states);
        assertEquals(LAYERS, xml.append("</Layers>").toString());
        // a fill with an alpha below 16 keeps all eight digits; a comment keeps its run of spaces
        hydrants.fillColor = 0x0c00ff00;
        hydrants.setComment("two  spaces");
        final StringBuilder again = new StringBuilder("<Layers>");
        LayerWriter.writeLayers(again, result.layers, states);
        final TimelineModel back = (TimelineModel) ((LayerGroup) read(again.append("</Layers>").toString()).layers.get(0)).children.get(0);
        assertEquals(0x0c00ff00, back.fillColor);
        assertEquals("two  spaces", back.comment);
    }

    @Test
    public void aChildMovedToTheEndOfItsGroupGoesLast() {
        // Inserting a at index 2 when it already sits at index 0 moves it to the end, leaving [b,
        // a] with no duplicate.
        final LayerGroup group = new LayerGroup(1, "g", null), a = new LayerGroup(2, "a", null), b = new LayerGroup(3, "b", null);
        group.insertChild(0, a);
        group.insertChild(1, b);
        group.insertChild(2, a);
        assertEquals(java.util.List.of(b, a), group.children);
    }

    @Test
    public void layersWithoutAFullNameOrOfAnUnknownTypeAreDropped() {
        // Both layers are dropped, one for lacking a FullName and one for its unknown type, and an
        // empty result is returned as null.
        assertNull(read("<Layers><Layer type=\"wfs\"><Name>n</Name></Layer><Layer type=\"x\"><FullName>f</FullName></Layer></Layers>"));
        // a nested Layer makes a group of any node
        final LayerReader.LayerReadResult result = read("<Layers><Layer type=\"wms\"><FullName>g</FullName><Name>G</Name>"
                + "<Layer type=\"wms\"><FullName>o</FullName></Layer></Layer></Layers>");
        assertEquals(1, ((LayerGroup) result.layers.get(0)).children.size());
        // The group built from the WMS node is expanded, since it carries no collapsed attribute.
        assertTrue(result.layers.get(0).expanded);
    }

    @Test
    public void sortKeepsEachFlagWithItsColumnAndSkipsBlankOnes() throws Exception {
        // The blank column is skipped together with its flag, C without asc reads as false, and
        // the Other element is passed over.
        final TableSort sort = SortReader.readSort(at("<Sort><SortBy asc=\"1\">A</SortBy><SortBy asc=\"1\"> </SortBy>"
                + "<SortBy asc=\"0\">B</SortBy><SortBy>C</SortBy><Other/><SortBy asc=\"1\">D</SortBy></Sort>"));
        assertArrayEquals(new String[]{"A", "B", "C", "D"}, sort.columns);
        assertArrayEquals(new boolean[]{true, false, false, true}, sort.ascending);
        // A Sort whose only SortBy is empty gives null rather than an empty sort.
        assertNull(SortReader.readSort(at("<Sort><SortBy asc=\"1\"/></Sort>")));
    }

    @Test
    public void styleMarksWhatItReadsAndStopsAtABadValue() throws Exception {
        // StrokeColor is read into cols, StrokeWidth into scale and FillColor into rows; the
        // six-digit #00ff00 gets full alpha, giving 0xff00ff00.
        final GridSettings style = StyleReader.readStyle(at("<Style><StrokeColor>#80ff0000</StrokeColor>"
                + "<StrokeWidth>2.5</StrokeWidth><FillColor>#00ff00</FillColor></Style>"));
        assertEquals(0x80ff0000, style.cols);
        assertEquals(2.5f, style.scale, 0);
        assertEquals(0xff00ff00, style.rows);
        assertTrue(style.colsDirty && style.scaleDirty && style.rowsDirty);

        // Reading stops at the bad fill "green-ish": the width before it is marked, while the
        // StrokeColor after it is never read.
        final GridSettings partial = StyleReader.readStyle(at("<Style><StrokeWidth>4</StrokeWidth>"
                + "<FillColor>green-ish</FillColor><StrokeColor>#ff0000</StrokeColor></Style>"));
        assertTrue(partial.scaleDirty);
        assertFalse(partial.rowsDirty || partial.colsDirty);
        // A bad value in the first field leaves nothing read, so the result is null.
        assertNull(StyleReader.readStyle(at("<Style><StrokeColor>red?</StrokeColor></Style>")));
        // the rest of Style is passed over, as after a full read
        final XmlPullParser parser = at("<Style><FillColor>#c00ff00</FillColor><StrokeWidth>4</StrokeWidth></Style>");
        assertNull(StyleReader.readStyle(parser));
        assertEquals("Style", parser.getName());
    }

    @Test
    public void columnsKeepHiddenOnesAndDropVisibleOnesWithoutAPlace() throws Exception {
        // A (order 2) is kept at index 2 and ascending; B (order -1) and D (order "x") are visible
        // with no valid place and are dropped; C is hidden and kept with ascending false; the
        // Column without a name is dropped. An empty Columns element gives null.
        final HashMap<String, SortMap.SortEntry> columns = TableColumnsParser.parseColumns(at("<Table><Columns>"
                + "<Column name=\"A\" order=\"2\"/><Column name=\"B\" order=\"-1\"/><Column name=\"C\" display=\"0\"/>"
                + "<Column order=\"1\"/><Column name=\"D\" order=\"x\" display=\"1\"/></Columns></Table>"));
        assertEquals(2, columns.get("A").index);
        assertTrue(columns.get("A").ascending);
        assertFalse(columns.get("C").ascending);
        assertEquals(2, columns.size()); // B and D have no place
        assertNull(TableColumnsParser.parseColumns(at("<Table><Columns/></Table>")));
    }
}
