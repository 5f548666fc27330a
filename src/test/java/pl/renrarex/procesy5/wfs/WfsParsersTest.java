/*
 * Exercises the WFS parsers and XML builders on live answers from the StandIn rule's server and on
 * hand-written documents. call sends a GET or POST with Basic credentials and buffers the whole
 * body, which is then fed to a parser's onStream, and each parser exposes its results as public
 * fields. types reads the capabilities into TableInfo objects keyed by full name. features chains
 * DescribeFeatureType, TableStructBuilder and a feature query into parsed rows, recording the
 * geometry column in geom for firstGeometry. Server errors and broken documents come out of
 * onStream as RuntimeExceptions, which failure captures.
 */
package pl.renrarex.procesy5.wfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.StandIn;
import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.map.GmlFeatureReader;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TableStructBuilder;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser.FeatureAttribute;

/** The parsers the jobs rest on, fed with what the stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class WfsParsersTest {

    /**
     * Supplies standIn.wfsUrl(), the address every live request here goes to.
     */
    @Rule
    public final StandIn standIn = new StandIn();

    /** GET (body null) or POST to the stand-in as the worker; returns the response body. */
    static InputStream call(final String url, final String body) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // HTTP Basic credentials for the worker user, Base64-encoded as that scheme requires.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("worker:secret".getBytes()));
        if (body != null) {
            // Enabling output makes HttpURLConnection send a POST carrying the body; without a
            // body the request stays a GET.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The body is read in full and the connection stream closed, so the parser gets an
            // in-memory stream it can read after the request is done.
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    private Column column(final SchemaParser parser, final String label) {
        for (final Column c : parser.attributes) {
            if (c.label.equals(label)) {
                return c;
            }
        }
        // fail throws, so the null return below only satisfies the compiler.
        fail("no column " + label);
        return null;
    }

    @Test
    public void schemaGivesEveryColumnKind() throws Exception {
        final String base = WfsUrlBuilder.wfsBaseUrl(standIn.wfsUrl());
        final SchemaParser parser = new SchemaParser("hydrants");
        parser.onStream(call(WfsUrlBuilder.describeFeatureTypeUrl(base, "WFS", "default_db:hydrants"), null));
        // The parser is given the short name hydrants and reports the schema element it matched
        // under that name.
        assertEquals("hydrants", parser.matchedElementName);
        assertTrue(parser.namespace.length() > 0);
        assertEquals(DataType.KIND_INT, column(parser, "PRESSURE").kind.code);
        assertEquals(DataType.KIND_REAL, column(parser, "DIAMETER").kind.code);
        assertEquals(DataType.KIND_DATE, column(parser, "INSPECTED").kind.code);
        assertEquals(DataType.KIND_TIME, column(parser, "INSPECT_TIME").kind.code);
        assertEquals(DataType.KIND_DATETIME, column(parser, "UPDATED").kind.code);
        assertEquals(DataType.KIND_POINT, column(parser, "the_geom").kind.code);
        final DataType.Tagged state = column(parser, "STATUS").kind;
        // STATUS is an option list: its code is KIND_GEOM_OTHER and its value holds the options,
        // more than one here.
        assertEquals(DataType.KIND_GEOM_OTHER, state.code);
        assertTrue(((DataType.Option[]) state.value).length > 1);
    }

    @Test
    public void transactionResponseGivesStatusAndIdsOrTheServerError() throws Exception {
        final String url = WfsUrlBuilder.wfsBaseUrl(standIn.wfsUrl());
        // The insert body names the namespace, the worker_gps_log type, four columns and their
        // values, one of them a GML point.
        final String insert = WfsXml.buildTransaction("https://server.example/wfs/default_db", "worker_gps_log",
                new Column[]{
                        new Column("a", "WORK_DECLARE_TYPE", null, null, DataType.constantFor(DataType.KIND_ANY), 0, false, false, true, false),
                        new Column("a", "the_geom", null, null, DataType.constantFor(DataType.KIND_MULTI), 0, false, false, true, false),
                        new Column("a", "DATE_OF_LOG", null, null, DataType.constantFor(DataType.KIND_ANY), 0, false, false, true, false),
                        new Column("a", "WORK_DECLARE_INFO", null, null, DataType.constantFor(DataType.KIND_ANY), 0, false, false, true, false)},
                new String[]{"WORK", "<gml:Point srsName=\"EPSG:4326\"><gml:coordinates>18.6,54.3</gml:coordinates></gml:Point>",
                        "2026-12-16T10:00:00", "test"});
        final TransactionResponseParser ok = new TransactionResponseParser();
        ok.onStream(call(url, insert));
        // The status keeps its wfs prefix, and the single inserted id is parsed to the number 3
        // from the server's feature id.
        assertEquals("wfs:SUCCESS", ok.status);
        assertEquals(1, ok.insertedIds.size());
        assertEquals(3, ok.insertedIds.get(0).number);

        final TransactionResponseParser failed = new TransactionResponseParser();
        try {
            // Renaming the type to one the server lacks makes it answer with a
            // ServiceExceptionReport, which onStream turns into a RuntimeException whose message
            // names the type.
            failed.onStream(call(url, insert.replace("worker_gps_log", "no_such_type")));
            fail("a ServiceExceptionReport must fail the request");
        } catch (RuntimeException e) {
            assertNotNull(e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_type"));
        }
    }

    /** The stand-in's types as CapabilityCache reads them, by full name. */
    private HashMap<String, TableInfo> types() throws Exception {
        // The parser is given the WFS URL, which becomes the key of each TableInfo it reads.
        final CapabilitiesParser parser = new CapabilitiesParser(standIn.wfsUrl());
        parser.onStream(call(WfsUrlBuilder.getCapabilitiesUrl(standIn.wfsUrl(), "WFS"), null));
        final HashMap<String, TableInfo> types = new HashMap<>();
        for (final TableInfo t : parser.featureTypes) {
            // Keyed by fullName, the prefixed name such as default_db:hydrants, while shortName
            // drops the prefix.
            types.put(t.fullName, t);
        }
        return types;
    }

    private static void assertBox(final Envelope box, final double... expected) {
        // The order is minX, minY, maxX, maxY, compared within 1e-9.
        assertArrayEquals(expected, new double[]{box.minX, box.minY, box.maxX, box.maxY}, 1e-9);
    }

    @Test
    public void capabilitiesGiveTypesTitlesAndLatLongBoxes() throws Exception {
        final HashMap<String, TableInfo> types = types();
        assertEquals(5, types.size());
        final TableInfo hydrants = types.get("default_db:hydrants");
        assertEquals(standIn.wfsUrl(), hydrants.key);
        assertEquals("Hydrants", hydrants.getDisplayName());
        assertEquals("hydrants", hydrants.shortName);
        // source holds the type's SRS name, title its namespace URL, and sourceInfo its lat/long
        // box.
        assertEquals("EPSG:4326", hydrants.source);
        assertEquals("https://server.example/wfs/default_db", hydrants.title);
        assertBox(hydrants.sourceInfo, 18.56199, 54.33481, 18.68835, 54.39952);
        // a metric type's box is still in degrees; a type without geometry has none
        final TableInfo parcels = types.get("default_db:parcels");
        assertEquals("EPSG:2180", parcels.source);
        assertTrue(parcels.sourceInfo.minX > 18.5 && parcels.sourceInfo.maxY < 54.5);
        final TableInfo maps = types.get("p5_default_db:WMS_MAPS");
        assertEquals("https://server.example/wfs/p5_default_db", maps.title);
        assertNull(maps.sourceInfo);
    }

    /** Column index of the_geom in the rows of {@link #features}. */
    private int geom;

    /** A whole type fetched and parsed as FeatureLoader does. */
    private ArrayList<String[]> features(final TableInfo info) throws Exception {
        final SchemaParser schema = new SchemaParser(info.shortName);
        schema.onStream(call(WfsUrlBuilder.describeFeatureTypeUrl(info.key, "WFS", info.fullName), null));
        // The struct orders the columns for display, and its sortedIndices decide where each
        // attribute lands in the parsed rows.
        final TableStruct struct = TableStructBuilder.buildStruct(info, schema.attributes.toArray(new Column[0]), null);
        final FeatureAttribute[] attributes = new FeatureAttribute[struct.sortedIndices.length];
        for (int i = 0; i < attributes.length; i++) {
            final Column c = struct.columns[struct.sortedIndices[i]];
            // Attribute i writes to cell i of a row, so rows follow display order, and geom
            // records where the_geom lands.
            attributes[i] = new FeatureAttribute(c.label, i, c.kind.code);
            if (c.label.equals("the_geom")) {
                geom = i;
            }
        }
        final FeatureCollectionParser parser = new FeatureCollectionParser();
        parser.configure(info.fullName, attributes, new ArrayList<>(), 0, 0, 0);
        parser.onStream(call(WfsUrlBuilder.featureQueryUrl("WFS", info, struct, null, null, null, 0, -1), null));
        return parser.takeRows();
    }

    private Feature firstGeometry(final ArrayList<String[]> rows) {
        // Reads the GML in the first row's geom cell, with cell 0 as the row's ID; geom must
        // already be set by a features call for the same type.
        return GmlFeatureReader.create("k", rows.get(0)[geom], "t", rows.get(0)[0], "c", 0, 0, 0);
    }

    private static void assertFeature(final Feature f, final Feature.GeometryType type, final String srs, final int count, final double... start) {
        assertEquals(type, f.geometryType);
        assertEquals(srs, f.srs);
        // coordinates is a flat x, y array, so a point gives length 2 and the pipe's 10 values are
        // five points.
        assertEquals(count, f.coordinates.length);
        assertArrayEquals(start, new double[]{f.coordinates[0], f.coordinates[1]}, 1e-9);
    }

    @Test
    public void featuresGiveTheirCellsAndGmlGeometries() throws Exception {
        final HashMap<String, TableInfo> types = types();
        final ArrayList<String[]> hydrants = features(types.get("default_db:hydrants"));
        // All 30 hydrants come back because the query asks for the whole type; cells follow
        // display order, with the ID in cell 0.
        assertEquals(30, hydrants.size());
        assertEquals("1", hydrants.get(0)[0]);
        assertEquals("Ogarna 4", hydrants.get(0)[1]);
        // Cell 8 is null in row 0 but holds checked in row 2, so a missing value comes through as
        // null rather than empty text.
        assertNull(hydrants.get(0)[8]);
        assertEquals("checked", hydrants.get(2)[8]);
        assertFeature(firstGeometry(hydrants), Feature.GeometryType.POINT, "EPSG:4326", 2, 18.60534, 54.34056);
        final ArrayList<String[]> pipes = features(types.get("default_db:pipes"));
        assertFeature(firstGeometry(pipes), Feature.GeometryType.LINE, "EPSG:4326", 10, 18.57336, 54.34489);
        final ArrayList<String[]> parcels = features(types.get("default_db:parcels"));
        assertEquals(5, parcels.size());
        // parcels keep their EPSG:2180 coordinates; the geometry is not converted to degrees.
        assertFeature(firstGeometry(parcels), Feature.GeometryType.AREA, "EPSG:2180", 10, 475623.3, 721926.25);
    }

    @Test
    public void hitsCountWhatTheFilterMatches() throws Exception {
        final FilterGroup damaged = new FilterGroup(new ArrayList<>(List.of(
                new FilterTerm("STATUS", FilterTerm.Operator.OP_EQUALS, "DAMAGED", false))), new ArrayList<>());
        final MatchedCountParser hits = new MatchedCountParser();
        // hitsUrl asks for a count of the hydrants whose STATUS equals DAMAGED, and
        // MatchedCountParser reads 6 from the answer.
        hits.onStream(call(WfsUrlBuilder.hitsUrl(standIn.wfsUrl(), "default_db:hydrants", damaged, null, 0, 2), null));
        assertEquals(6, hits.matchedCount);
    }

    private static String failure(final HttpRequest.ResponseHandler parser, final String document) {
        try {
            // Feeds the document as UTF-8 and returns the message of the RuntimeException it
            // raises; a document that raises none fails the test.
            parser.onStream(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("no error from " + document);
        return null;
    }

    @Test
    public void serviceExceptionReportsAndBrokenDocumentsFailTheParsers() {
        final String report = "<?xml version=\"1.0\"?><ServiceExceptionReport><ServiceException code=\"X\">\n Layer gone \n"
                + "</ServiceException></ServiceExceptionReport>";
        final FeatureCollectionParser features = new FeatureCollectionParser();
        features.configure("default_db:pipes", new FeatureAttribute[]{new FeatureAttribute("ID", 0, DataType.KIND_INT)},
                new ArrayList<>(), 0, 0, 0);
        // Each parser reports the ServiceException text with its surrounding whitespace and line
        // breaks trimmed.
        assertEquals("Layer gone", failure(new CapabilitiesParser("u"), report));
        assertEquals("Layer gone", failure(features, report));
        assertEquals("Layer gone", failure(new MatchedCountParser(), report));
        // An empty capabilities element still fails, with a message starting with the
        // error_xml_parser string.
        assertTrue(failure(new CapabilitiesParser("u"), "<WFS_Capabilities/>")
                .startsWith(App.instance.getString(R.string.error_xml_parser)));
    }

    @Test
    public void insertBodyWritesCreatableFieldsWithOptionCodes() {
        final DataType.Tagged state = new DataType.Tagged(DataType.KIND_GEOM_OTHER,
                new DataType.Option[]{new DataType.Option("OK", "Working"), new DataType.Option("DAMAGED", "Damaged")});
        final Column[] columns = {
                new Column("ns", "ID", null, null, DataType.constantFor(DataType.KIND_INT), 0, false, false, false, true),
                new Column("ns", "NAME", null, null, DataType.constantFor(DataType.KIND_TEXT), 0, false, true, true, true),
                new Column("ns", "STATUS", null, null, state, 0, false, true, true, true),
                new Column("ns", "UPDATED", null, null, DataType.constantFor(DataType.KIND_DATETIME), 0, false, false, false, true),
                new Column("ns", "the_geom", null, null, DataType.constantFor(DataType.KIND_LINE), 0, false, true, true, true)};
        // The order array maps display position to column, so value i belongs to
        // columns[order[i]].
        final StringBuilder xml = new StringBuilder();
        // values in display order: the_geom, ID, NAME, UPDATED, STATUS
        assertTrue(WfsXml.appendInsert(xml, "https://server.example/wfs/default_db", "pipes", columns, new short[]{4, 0, 1, 3, 2},
                new String[]{"<gml:LineString/>", "-1", "A & B", "2024-01-01 10:00:00", "Damaged"}, 1));
        // Only the_geom, NAME and STATUS are written, in display order. ID and UPDATED, whose
        // flags differ from theirs, are skipped. The label Damaged becomes its code DAMAGED, the
        // ampersand is escaped, and the GML goes in as markup.
        assertEquals("<Insert xmlns=\"http://www.opengis.net/wfs\"><pipes xmlns=\"https://server.example/wfs/default_db\">"
                + "<the_geom xmlns=\"ns\"><gml:LineString/></the_geom><NAME xmlns=\"ns\">A &amp; B</NAME>"
                + "<STATUS xmlns=\"ns\">DAMAGED</STATUS></pipes></Insert>", xml.toString());
        // With a null order, the values at the positions of the written columns are empty or null,
        // so nothing is appended and false comes back.
        assertFalse(WfsXml.appendInsert(new StringBuilder(), "n", "pipes", columns, null, new String[]{"1", "", null, "x", ""}, 0));
    }

    @Test
    public void transactionResponseDropsIdsWithoutANumberAndKeepsAFailedStatus() {
        final TransactionResponseParser parser = new TransactionResponseParser();
        // A hand-written response with two feature ids, one of them without a number after the
        // dot, and a FAILED status.
        parser.onStream(new ByteArrayInputStream(("<wfs:WFS_TransactionResponse xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\">"
                + "<wfs:InsertResult><ogc:FeatureId fid=\"hydrants.x1\"/><ogc:FeatureId fid=\"hydrants.31\"/></wfs:InsertResult>"
                + "<wfs:TransactionResult><wfs:Status><wfs:FAILED/></wfs:Status><wfs:Message>locked</wfs:Message></wfs:TransactionResult>"
                + "</wfs:WFS_TransactionResponse>").getBytes(StandardCharsets.UTF_8)));
        // A FAILED status is kept as a field rather than thrown, unlike a ServiceExceptionReport;
        // hydrants.x1 is dropped and hydrants.31 gives 31.
        assertEquals("wfs:FAILED", parser.status);
        assertEquals(1, parser.insertedIds.size());
        assertEquals(31, parser.insertedIds.get(0).number);
    }
}
