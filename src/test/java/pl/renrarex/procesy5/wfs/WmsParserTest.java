/*
 * Checks WmsParser on WMS capabilities documents: one fetched from the StandIn rule's server, and
 * several inline ones passed to onStream as UTF-8 bytes. The parsed LayerData list gives titles,
 * parent indexes, subtitles, geographic bounds and per-CRS boxes, and a WmsLayer built from one
 * entry picks its SRS from that box list. The inline cases show which broken boxes drop a layer,
 * that a WMT_MS_Capabilities 1.1.1 root yields no layers, and that a ServiceExceptionReport is
 * thrown as a RuntimeException carrying its text.
 */
package pl.renrarex.procesy5.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.renrarex.procesy5.StandIn;
import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.wms.LayerData;
import pl.renrarex.procesy5.layer.wms.WmsLayer;

/** WmsParser (R7) on the stand-in's capabilities and on the shapes it drops. */
@RunWith(RobolectricTestRunner.class)
public class WmsParserTest {

    /**
     * JUnit applies this rule to each test; its server supplies the capabilities URL used in the
     * first test.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    private static WmsParser parse(final String xml) {
        // The URL given here is the url that each parsed LayerData carries.
        final WmsParser parser = new WmsParser("http://wms");
        // The tests read parser.layers right after this returns, so parsing is complete by then.
        parser.onStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    public void standInCapabilitiesGiveTheNamedLayers() throws Exception {
        final String url = standIn.server.wmsUrl();
        final WmsParser parser = new WmsParser(url);
        // Fetches the server's GetCapabilities response for service type WMS and parses it.
        parser.onStream(WfsParsersTest.call(WfsUrlBuilder.getCapabilitiesUrl(url, "WMS"), null));
        final ArrayList<String> names = new ArrayList<>();
        final HashMap<String, LayerData> byName = new HashMap<>();
        for (final LayerData layer : parser.layers) {
            // title holds the layer's Name: in the inline test the layer named good has title
            // good, and the root with only a Title is not listed.
            names.add(layer.title);
            byName.put(layer.title, layer);
        }
        // the unnamed root (id 0) is left out; a group comes after its children
        assertEquals(Arrays.asList("ortho", "topo", "base", "water"), names);
        final LayerData ortho = byName.get("ortho");
        // A child's parentLayerId is its group's index; 0 marks a layer directly under the root
        // that was left out.
        assertEquals(byName.get("base").index, ortho.parentLayerId);
        assertEquals(0, byName.get("water").parentLayerId);
        assertEquals(url, ortho.url);
        assertEquals("Orthophoto", ortho.subtitle);
        // the geographic box is west, south, east, north; an EPSG:4326 box stays lat,lon
        assertEquals(18.45, ortho.geographicBounds.minX, 1e-9);
        assertEquals(54.42, ortho.geographicBounds.maxY, 1e-9);
        // The third box, the EPSG:4326 one: its minX holds a latitude (54.28) and its maxY a
        // longitude (18.75).
        final BoundingBox latLon = ortho.srsList[2];
        assertEquals("EPSG:4326", latLon.crs);
        assertEquals(54.28, latLon.minX, 1e-6);
        assertEquals(18.75, latLon.maxY, 1e-6);
        // the CRS a new layer gets: EPSG:3857 where offered, else EPSG:2180 before EPSG:4326
        assertEquals("EPSG:3857", new WmsLayer(1, ortho, null).getSrsName());
        assertEquals("EPSG:2180", new WmsLayer(2, byName.get("topo"), null).getSrsName());
        // with none of those the first entry that is there
        final BoundingBox other = new BoundingBox(0, 0, 1, 1, "EPSG:9999");
        // The box list starts with null, so getSrsName skips empty entries when it takes the first
        // one.
        assertEquals("EPSG:9999", new WmsLayer(3, new LayerData(url, 1, 0, "t", "s", "", ortho.crsNames,
                ortho.geographicBounds, new BoundingBox[] {null, other}), null).getSrsName());
    }

    @Test
    public void unusableBoxesAreDroppedAndErrorsThrown() {
        // The west edge x is not a number, so it stays 0, while the east edge gives 19.
        final String geo = "<EX_GeographicBoundingBox><westBoundLongitude>x</westBoundLongitude>"
                + "<eastBoundLongitude>19</eastBoundLongitude></EX_GeographicBoundingBox>";
        // minx is written with a decimal comma (1,5), so this box cannot be parsed and is dropped.
        final String bad = "<BoundingBox CRS=\"EPSG:3857\" minx=\"1,5\" miny=\"0\" maxx=\"2\" maxy=\"1\"/>";
        // bad has only the broken box and is dropped, good keeps its EPSG:2180 box, and nogeo,
        // which has no geographic box, is left out as well.
        final WmsParser parser = parse("<WMS_Capabilities><Capability><Layer><Title>root</Title>"
                + "<Layer><Name>bad</Name>" + geo + bad + "</Layer>"
                + "<Layer><Name>good</Name>" + geo + bad + "<BoundingBox CRS=\"EPSG:2180\" minx=\"1\" miny=\"2\" maxx=\"3\" maxy=\"4\"/></Layer>"
                + "<Layer><Name>nogeo</Name><BoundingBox CRS=\"EPSG:2180\" minx=\"1\" miny=\"2\" maxx=\"3\" maxy=\"4\"/></Layer>"
                + "</Layer></Capability></WMS_Capabilities>");
        // an unparsable number drops its box (and a layer left without one); a bad edge stays 0
        assertEquals(1, parser.layers.size());
        final LayerData good = parser.layers.get(0);
        assertEquals("good", good.title);
        assertEquals(1, good.srsList.length);
        assertEquals("EPSG:2180", good.srsList[0].crs);
        assertEquals(0, good.geographicBounds.minX, 0);
        assertEquals(19, good.geographicBounds.maxX, 0);

        // A WMT_MS_Capabilities root with version 1.1.1 is read as having no layers.
        assertTrue(parse("<WMT_MS_Capabilities version=\"1.1.1\"><Capability><Layer><Name>a</Name></Layer>"
                + "</Capability></WMT_MS_Capabilities>").layers.isEmpty());
        try {
            // The ServiceException text becomes the message of the thrown RuntimeException.
            parse("<ServiceExceptionReport><ServiceException>No such service</ServiceException></ServiceExceptionReport>");
            fail();
        } catch (final RuntimeException e) {
            assertEquals("No such service", e.getMessage());
        }
    }
}
