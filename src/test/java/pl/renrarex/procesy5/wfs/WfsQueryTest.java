/*
 * Checks the WFS GetFeature and hit-count URLs that WfsUrlBuilder builds, and the OGC filter XML
 * that FilterXml writes and reads back, by comparing exact strings. Small helpers build text
 * columns, a TableStruct with the columns in declared order, and filters made of conditions and
 * the joins between them. one() strips the ogc:Filter wrapper so that each operator's element can
 * be compared alone. The URL tests fix the parameter order: SRSNAME, propertyName, startIndex,
 * maxFeatures, sortBy, BBOX, Filter, and for hits resultType last. The round-trip test gives
 * FilterXml fresh static filters and operators lists, calls parseFilter, and reads the results
 * from those lists.
 */
package pl.renrarex.procesy5.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterGroup.LogicalOperator;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.FilterTerm.Operator;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;

/** The GetFeature URLs and the OGC filter text the requests carry. */
@RunWith(RobolectricTestRunner.class)
public class WfsQueryTest {
    /**
     * The PropertyName element that every one() result contains, since its single condition is
     * always on column C.
     */
    private static final String P = "<ogc:PropertyName>C</ogc:PropertyName>";
    /**
     * Table description shared by all tests; its service URL and type name make up BASE, and its
     * EPSG:2180 is the SRSNAME the feature URLs carry.
     */
    private static final TableInfo INFO = new TableInfo("http://h/wfs", "ns", "default_db:parcels", "Parcels", null, null, "EPSG:2180", null);
    /**
     * Common prefix of every expected URL; hitsUrl is given the same URL and type name directly,
     * so it yields the same prefix.
     */
    private static final String BASE = "http://h/wfs?SERVICE=WFS&VERSION=1.1.0&REQUEST=GetFeature&TYPENAME=default_db:parcels";

    /**
     * A text column that is read into the query; the SECRET column in the first test sets the last
     * flag to false and is then left out of propertyName.
     */
    private static Column column(final String label) {
        return new Column("ns", label, null, null, DataType.constantFor(DataType.KIND_TEXT), 0, true, true, true, true);
    }

    /**
     * Column i is placed at position i (order[i] = i), and shown[i] says whether it is visible;
     * each test passes one flag per label.
     */
    private static TableStruct struct(final boolean[] shown, final String... labels) {
        final Column[] columns = new Column[labels.length];
        final short[] order = new short[labels.length];
        for (short i = 0; i < labels.length; i++) {
            columns[i] = column(labels[i]);
            order[i] = i;
        }
        return new TableStruct(INFO, columns, order, shown);
    }

    private static ArrayList<FilterTerm> conditions(final FilterTerm... c) {
        return new ArrayList<>(List.of(c));
    }

    private static ArrayList<LogicalOperator> joins(final LogicalOperator... o) {
        return new ArrayList<>(List.of(o));
    }

    private static FilterTerm c(final String column, final int op, final String value, final boolean not) {
        return new FilterTerm(column, op, value, not);
    }

    /** The filter of one condition on column C, without the ogc:Filter wrapper. */
    private static String one(final int op, final String value, final boolean not) {
        // No joins for a single condition; the other tests pass n-1 joins for n conditions, one
        // between each pair.
        final String xml = FilterXml.buildFilterXml(conditions(c("C", op, value, not)), joins());
        // Cuts the opening and closing ogc:Filter tags off by their lengths, which leaves only the
        // condition element.
        return xml.substring("<ogc:Filter>".length(), xml.length() - "</ogc:Filter>".length());
    }

    @Test
    public void featureQueryAsksIdFirstOnceAndOnlyTheLimitsSet() {
        // a hidden ID is moved to the front; without an ID column it is added
        final String ids = BASE + "&SRSNAME=EPSG:2180&propertyName=ID,NAME,the_geom";
        assertEquals(ids, WfsUrlBuilder.featureQueryUrl("WFS", INFO,
                struct(new boolean[]{true, false, true, false}, "NAME", "ID", "the_geom", "NOTE"), null, null, null, 0, -1));
        assertEquals(ids, WfsUrlBuilder.featureQueryUrl("WFS", INFO,
                struct(new boolean[]{true, true, false}, "NAME", "the_geom", "NOTE"), null, null, null, 0, -1));
        // a column not to be read leaves no empty entry
        final Column[] cols = {new Column("ns", "SECRET", null, null, DataType.constantFor(DataType.KIND_TEXT), 0, true, true, true, false),
                column("NAME"), column("NOTE")};
        assertEquals(BASE + "&SRSNAME=EPSG:2180&propertyName=ID,NAME", WfsUrlBuilder.featureQueryUrl("WFS", INFO,
                new TableStruct(INFO, cols, new short[]{0, 1, 2}, new boolean[]{true, true, false}), null, null, null, 0, -1));
        // all columns shown: no propertyName; startIndex only above 0, maxFeatures from 0 up
        final TableStruct all = struct(new boolean[]{true, true}, "ID", "NAME");
        assertEquals(BASE + "&SRSNAME=EPSG:2180&startIndex=20&maxFeatures=0",
                WfsUrlBuilder.featureQueryUrl("WFS", INFO, all, null, null, null, 20, 0));
    }

    @Test
    public void featureQueryEncodesSortBoxAndFilter() {
        final TableStruct all = struct(new boolean[]{true, true}, "ID", "NAME");
        final FilterGroup filter = new FilterGroup(conditions(c("NAME", Operator.OP_LIKE, "O*", false)), joins());
        // Bounds are given as x,y pairs (longitude 18.5 to 18.7, latitude 54.3 to 54.4); the BBOX
        // parameter lists them latitude first, as 54.3,18.5,54.4,18.7 with EPSG:4326.
        final String url = WfsUrlBuilder.featureQueryUrl("WFS", INFO, all, filter, new Bounds(new double[]{18.5, 54.3, 18.7, 54.4}),
                new TableSort(new String[]{"NAME", "ID"}, new boolean[]{true, false}), 0, 5);
        final String query = "&maxFeatures=5&sortBy=NAME%2BA%2CID%2BD&BBOX=54.3,18.5,54.4,18.7,EPSG:4326&Filter=";
        assertTrue(url, url.startsWith(BASE + "&SRSNAME=EPSG:2180" + query));
        // 8 is the length of "&Filter=", so this takes everything after it; Filter is the last
        // parameter here.
        final String encoded = url.substring(url.indexOf("&Filter=") + 8);
        // A raw & would split the query string, and raw < or quotes would break the URL, so the
        // whole filter must arrive encoded.
        assertFalse(encoded, encoded.contains("<") || encoded.contains("&") || encoded.contains("\""));
        // The LIKE element declares * as the wildcard, # as the single character and ! as the
        // escape character.
        assertEquals("<ogc:Filter><ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\"><ogc:PropertyName>NAME"
                + "</ogc:PropertyName><ogc:Literal>O*</ogc:Literal></ogc:PropertyIsLike></ogc:Filter>", Uri.decode(encoded));
        // descending alone keeps its direction; an empty filter sends no Filter
        assertEquals(BASE + "&SRSNAME=EPSG:2180&sortBy=NAME%2BD", WfsUrlBuilder.featureQueryUrl("WFS", INFO, all, new FilterGroup(),
                null, new TableSort(new String[]{"NAME"}, new boolean[]{false}), 0, -1));
    }

    @Test
    public void hitsAskForTheCountWithTheSameLimitsBoxAndFilter() {
        // With no filter, no box, start 0 and limit -1, only resultType=hits is appended to BASE;
        // hit URLs carry no SRSNAME.
        assertEquals(BASE + "&resultType=hits", WfsUrlBuilder.hitsUrl("http://h/wfs", "default_db:parcels", null, null, 0, -1));
        final FilterGroup filter = new FilterGroup(conditions(c("C", Operator.OP_IS_NULL, "", false)), joins());
        // Start 5 and limit 0 both appear, before BBOX and Filter, and resultType comes last; the
        // Filter value equals Uri.encode of the filter XML.
        assertEquals(BASE + "&startIndex=5&maxFeatures=0&BBOX=54.3,18.5,54.4,18.7,EPSG:4326&Filter="
                        + Uri.encode("<ogc:Filter><ogc:PropertyIsNull>" + P + "</ogc:PropertyIsNull></ogc:Filter>") + "&resultType=hits",
                WfsUrlBuilder.hitsUrl("http://h/wfs", "default_db:parcels", filter, new Bounds(new double[]{18.5, 54.3, 18.7, 54.4}), 5, 0));
    }

    @Test
    public void eachConditionWritesItsOgcElement() {
        // Indexed by op - 1, so the loop expects OP_EQUALS to be 1 and the five comparison
        // operators to be consecutive up to OP_GREATER_EQUAL.
        final String[] names = {"PropertyIsEqualTo", "PropertyIsLessThan", "PropertyIsGreaterThan",
                "PropertyIsLessThanOrEqualTo", "PropertyIsGreaterThanOrEqualTo"};
        for (int op = Operator.OP_EQUALS; op <= Operator.OP_GREATER_EQUAL; op++) {
            final String name = names[op - 1];
            assertEquals("<ogc:" + name + ">" + P + "<ogc:Literal>5</ogc:Literal></ogc:" + name + ">", one(op, "5", false));
        }
        // The literal O#* is written unchanged, with # and * kept as given.
        assertEquals("<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"#\" escapeChar=\"!\">" + P
                + "<ogc:Literal>O#*</ogc:Literal></ogc:PropertyIsLike>", one(Operator.OP_LIKE, "O#*", false));
        // A negated condition is wrapped in ogc:Not; IS_NULL writes no Literal, so its empty value
        // does not appear.
        assertEquals("<ogc:Not><ogc:PropertyIsNull>" + P + "</ogc:PropertyIsNull></ogc:Not>", one(Operator.OP_IS_NULL, "", true));
        // The geometry-type condition compares the GeometryType function of C with the literal
        // inside an equality.
        assertEquals("<ogc:PropertyIsEqualTo><ogc:Function name=\"GeometryType\">" + P + "</ogc:Function>"
                + "<ogc:Literal>Point</ogc:Literal></ogc:PropertyIsEqualTo>", one(Operator.OP_GEOMETRY_TYPE, "Point", false));
        // <, & and > become entities, and ł, being outside ASCII, becomes the numeric reference
        // &#322;.
        assertEquals("<ogc:PropertyIsEqualTo>" + P + "<ogc:Literal>a&lt;b&amp;c&gt;&#322;</ogc:Literal></ogc:PropertyIsEqualTo>",
                one(Operator.OP_EQUALS, "a<b&c>ł", false));
    }

    @Test
    public void andBindsTighterThanOr() {
        final FilterTerm a = c("A", Operator.OP_EQUALS, "1", false), b = c("B", Operator.OP_EQUALS, "2", false),
                d = c("D", Operator.OP_EQUALS, "3", false), e = c("E", Operator.OP_EQUALS, "4", false);
        final String x = "<ogc:PropertyIsEqualTo><ogc:PropertyName>", l = "</ogc:PropertyName><ogc:Literal>",
                y = "</ogc:Literal></ogc:PropertyIsEqualTo>";
        final String pa = x + "A" + l + "1" + y, pb = x + "B" + l + "2" + y, pd = x + "D" + l + "3" + y, pe = x + "E" + l + "4" + y;
        final LogicalOperator and = LogicalOperator.And, or = LogicalOperator.Or;
        // No conditions still give an empty ogc:Filter element.
        assertEquals("<ogc:Filter></ogc:Filter>", FilterXml.buildFilterXml(conditions(), joins()));
        // The same join throughout gives one flat element: three conditions joined by and, and, or
        // two joined by or.
        assertEquals("<ogc:Filter><ogc:And>" + pa + pb + pd + "</ogc:And></ogc:Filter>",
                FilterXml.buildFilterXml(conditions(a, b, d), joins(and, and)));
        assertEquals("<ogc:Filter><ogc:Or>" + pa + pb + "</ogc:Or></ogc:Filter>", FilterXml.buildFilterXml(conditions(a, b), joins(or)));
        // Joins sit between conditions, so a and b or d groups as (a and b) or d, with the And
        // nested in the Or.
        assertEquals("<ogc:Filter><ogc:Or><ogc:And>" + pa + pb + "</ogc:And>" + pd + "</ogc:Or></ogc:Filter>",
                FilterXml.buildFilterXml(conditions(a, b, d), joins(and, or)));
        // a or b and d groups as a or (b and d), so And binds tighter whichever side it is on.
        assertEquals("<ogc:Filter><ogc:Or>" + pa + "<ogc:And>" + pb + pd + "</ogc:And></ogc:Or></ogc:Filter>",
                FilterXml.buildFilterXml(conditions(a, b, d), joins(or, and)));
        // Two And runs split by a single Or become two And elements under one Or.
        assertEquals("<ogc:Filter><ogc:Or><ogc:And>" + pa + pb + "</ogc:And><ogc:And>" + pd + pe + "</ogc:And></ogc:Or></ogc:Filter>",
                FilterXml.buildFilterXml(conditions(a, b, d, e), joins(and, or, and)));
    }

    @Test
    public void aWrittenFilterReadsBackTheSame() throws Exception {
        // Mixes an escaped value, a negated geometry type, an IS_NULL with an empty value and a
        // negated LIKE, joined by both operators.
        final ArrayList<FilterTerm> written = conditions(c("A", Operator.OP_LESS, "a<b ł", false), c("G", Operator.OP_GEOMETRY_TYPE, "Point", true),
                c("N", Operator.OP_IS_NULL, "", false), c("L", Operator.OP_LIKE, "x*", true));
        final ArrayList<LogicalOperator> ops = joins(LogicalOperator.Or, LogicalOperator.And, LogicalOperator.Or);
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces not processed, the parser sees the element names with their ogc:
        // prefixes as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(FilterXml.buildFilterXml(written, ops)));
        // Moves to the ogc:Filter start tag, the position from which parseFilter is called.
        parser.nextTag();
        // parseFilter adds to these static lists, so fresh lists keep out anything left by other
        // calls.
        FilterXml.filters = new ArrayList<>();
        FilterXml.operators = new ArrayList<>();
        FilterXml.parseFilter(parser);
        assertEquals(ops, FilterXml.operators);
        assertEquals(written.size(), FilterXml.filters.size());
        for (int i = 0; i < written.size(); i++) {
            final FilterTerm w = written.get(i), r = FilterXml.filters.get(i);
            // Each condition is compared as one concatenated string; the first matches only if the
            // entity-escaped a<b ł decodes back exactly.
            assertEquals(w.column + w.operator + w.value + w.negated, r.column + r.operator + r.value + r.negated);
        }
    }
}
