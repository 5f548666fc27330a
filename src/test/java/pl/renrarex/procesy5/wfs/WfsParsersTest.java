package pl.renrarex.procesy5.wfs;

import static org.junit.Assert.assertEquals;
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
}
