package pl.renrarex.procesy5.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import java.util.Base64;

import pl.renrarex.procesy5.StandIn;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;

/** The parsers the jobs rest on, fed with what the stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class WfsParsersTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** GET (body null) or POST to the stand-in as the worker; returns the response body. */
    static InputStream call(final String url, final String body) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("worker:secret".getBytes()));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }

    private Column column(final SchemaParser parser, final String label) {
        for (final Column c : parser.attributes) {
            if (c.label.equals(label)) {
                return c;
            }
        }
        fail("no column " + label);
        return null;
    }

    @Test
    public void schemaGivesEveryColumnKind() throws Exception {
        final String base = WfsUrlBuilder.wfsBaseUrl(standIn.wfsUrl());
        final SchemaParser parser = new SchemaParser("hydrants");
        parser.onStream(call(WfsUrlBuilder.describeFeatureTypeUrl(base, "WFS", "default_db:hydrants"), null));
        assertEquals("hydrants", parser.matchedElementName);
        assertTrue(parser.namespace.length() > 0);
        assertEquals(DataType.KIND_INT, column(parser, "PRESSURE").kind.code);
        assertEquals(DataType.KIND_REAL, column(parser, "DIAMETER").kind.code);
        assertEquals(DataType.KIND_DATE, column(parser, "INSPECTED").kind.code);
        assertEquals(DataType.KIND_TIME, column(parser, "INSPECT_TIME").kind.code);
        assertEquals(DataType.KIND_DATETIME, column(parser, "UPDATED").kind.code);
        assertEquals(DataType.KIND_POINT, column(parser, "the_geom").kind.code);
        final DataType.Tagged state = column(parser, "STATUS").kind;
        assertEquals(DataType.KIND_GEOM_OTHER, state.code);
        assertTrue(((DataType.Option[]) state.value).length > 1);
    }

    @Test
    public void transactionResponseGivesStatusAndIdsOrTheServerError() throws Exception {
        final String url = WfsUrlBuilder.wfsBaseUrl(standIn.wfsUrl());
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
        assertEquals("wfs:SUCCESS", ok.status);
        assertEquals(1, ok.insertedIds.size());
        assertEquals(3, ok.insertedIds.get(0).number);

        final TransactionResponseParser failed = new TransactionResponseParser();
        try {
            failed.onStream(call(url, insert.replace("worker_gps_log", "no_such_type")));
            fail("a ServiceExceptionReport must fail the request");
        } catch (RuntimeException e) {
            assertNotNull(e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().contains("no_such_type"));
        }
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
        final StringBuilder xml = new StringBuilder();
        // values in display order: the_geom, ID, NAME, UPDATED, STATUS
        assertTrue(WfsXml.appendInsert(xml, "https://server.example/wfs/default_db", "pipes", columns, new short[]{4, 0, 1, 3, 2},
                new String[]{"<gml:LineString/>", "-1", "A & B", "2024-01-01 10:00:00", "Damaged"}, 1));
        assertEquals("<Insert xmlns=\"http://www.opengis.net/wfs\"><pipes xmlns=\"https://server.example/wfs/default_db\">"
                + "<the_geom xmlns=\"ns\"><gml:LineString/></the_geom><NAME xmlns=\"ns\">A &amp; B</NAME>"
                + "<STATUS xmlns=\"ns\">DAMAGED</STATUS></pipes></Insert>", xml.toString());
        assertFalse(WfsXml.appendInsert(new StringBuilder(), "n", "pipes", columns, null, new String[]{"1", "", null, "x", ""}, 0));
    }

    @Test
    public void transactionResponseDropsIdsWithoutANumberAndKeepsAFailedStatus() {
        final TransactionResponseParser parser = new TransactionResponseParser();
        parser.onStream(new ByteArrayInputStream(("<wfs:WFS_TransactionResponse xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\">"
                + "<wfs:InsertResult><ogc:FeatureId fid=\"hydrants.x1\"/><ogc:FeatureId fid=\"hydrants.31\"/></wfs:InsertResult>"
                + "<wfs:TransactionResult><wfs:Status><wfs:FAILED/></wfs:Status><wfs:Message>locked</wfs:Message></wfs:TransactionResult>"
                + "</wfs:WFS_TransactionResponse>").getBytes(StandardCharsets.UTF_8)));
        assertEquals("wfs:FAILED", parser.status);
        assertEquals(1, parser.insertedIds.size());
        assertEquals(31, parser.insertedIds.get(0).number);
    }
}
