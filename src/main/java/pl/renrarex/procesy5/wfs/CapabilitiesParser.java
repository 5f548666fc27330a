/*
 * Reads a WFS capabilities document from an HTTP response stream into a list of TableInfo entries,
 * one per FeatureType that has a name. onStream first scans for the WFS_Capabilities root to
 * remember an optional document-wide default namespace. It stops at FeatureTypeList and hands the
 * parser to parseFeatureTypeList, which calls parseFeatureType for each FeatureType, and that in
 * turn calls parseBoundingBox for its latLongBoundingBox. The defaultNamespace field carries the
 * root attribute into the per-type step, so the root has to be read before the list. Parser
 * errors, I/O errors and service exception reports all leave as RuntimeException.
 */
package pl.renrarex.procesy5.wfs;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.XmlReader;

public final class CapabilitiesParser implements HttpRequest.ResponseHandler {
    /**
     * Null namespace in the require calls, so only the element name is checked; with namespace
     * processing off, that name is the raw qualified name.
     */
    private static final String namespace = null;

    public final String baseUrl;
    /**
     * Replaced by a new list each time a FeatureTypeList is parsed, and null until then.
     */
    public ArrayList<TableInfo> featureTypes;

    /**
     * Set from the root's xmlns:default_db attribute; it is the second choice of namespace for
     * feature types that lack their own.
     */
    private String defaultNamespace = null;

    public CapabilitiesParser(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns 0.0 both for null and for text that is not a number, e.g. "12.5" gives 12.5 and
     * "abc" gives 0.0, so a bad coordinate cannot be told apart from a real zero.
     */
    private static double toDouble(String val) {
        double x = 0.0;
        try {
            x = Double.parseDouble(val);
        } catch (NullPointerException | NumberFormatException ignored) {
        }
        return x;
    }

    /**
     * Each child is consumed up to its own end tag by readText, skip or parseBoundingBox, so the
     * next END_TAG the loop sees is FeatureType's own. Only Name and SRS are trimmed. A
     * FeatureType without a non-empty Name yields null and is dropped by the caller.
     */
    private TableInfo parseFeatureType(XmlPullParser parser, String dbNamespace) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "FeatureType");
        String name = "", title = "", abstract_ = "", keywords = "", srs = "";
        Envelope latLon = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            int evType = parser.getEventType();
            // Text and whitespace between child elements are passed over here.
            if (evType != XmlPullParser.START_TAG) continue;
            switch (parser.getName()) {
                case "Name": name = XmlReader.readText(parser, "Name").trim(); break;
                case "Title": title = XmlReader.readText(parser, "Title"); break;
                case "Abstract": abstract_ = XmlReader.readText(parser, "Abstract"); break;
                case "Keywords": keywords = XmlReader.readText(parser, "Keywords"); break;
                case "SRS": srs = XmlReader.readText(parser, "SRS").trim(); break;
                case "latLongBoundingBox": latLon = parseBoundingBox(parser); break;
                default: XmlReader.skip(parser); break;
            }
        }
        return TextUtils.isEmpty(name) ? null : new TableInfo(baseUrl, dbNamespace, name, title, abstract_, keywords, srs, latLon);
    }

    private void parseFeatureTypeList(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "FeatureTypeList");
        featureTypes = new ArrayList<>();
        // The END_DOCUMENT check ends the loop on a truncated stream instead of reading past the
        // end.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int evType = parser.getEventType();
            if (evType != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("FeatureType")) {
                // With namespace processing off, xmlns declarations appear as ordinary attributes
                // and can be read by their full name. The order of choice is the FeatureType's own
                // xmlns:p5_default_db, then the root's default_db, then a fixed URI.
                String dbNamespace = parser.getAttributeValue(null, "xmlns:p5_default_db");
                if (dbNamespace != null) dbNamespace = dbNamespace.trim();
                else if (defaultNamespace != null) dbNamespace = defaultNamespace;
                else dbNamespace = "https://server.example/wfs/default_db";
                TableInfo ti = parseFeatureType(parser, dbNamespace);
                if (ti != null) featureTypes.add(ti);
            } else {
                XmlReader.skip(parser);
            }
        }
    }

    /**
     * Coordinates come from the minx, miny, maxx and maxy attributes. If any of them is missing,
     * trim throws, the exception is printed and null is returned, while the element is still
     * consumed.
     */
    private static Envelope parseBoundingBox(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "latLongBoundingBox");
        Envelope latLon = null;
        try {
            latLon = new Envelope(toDouble(parser.getAttributeValue(null, "minx").trim()),
                    toDouble(parser.getAttributeValue(null, "miny").trim()),
                    toDouble(parser.getAttributeValue(null, "maxx").trim()),
                    toDouble(parser.getAttributeValue(null, "maxy").trim()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // nextTag skips whitespace to the closing tag, so the element must be empty; a child
        // element or text makes nextTag or require throw, which ends the whole parse.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "latLongBoundingBox");
        return latLon;
    }

	/**
	 * Capabilities parsing reports no progress.
	 */
	@Override
	public void onProgress(ProgressListener listener) {}

    @Override
    public void onStream(InputStream stream) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Turning namespace processing off keeps prefixes in getName and exposes xmlns
            // attributes, and the name comparisons below rely on both.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                // Names are compared as written, so a prefixed root such as wfs:WFS_Capabilities
                // would not match and the default namespace would stay unset.
                if (parser.getName().equals("WFS_Capabilities")) {
                    String defNs = parser.getAttributeValue(null, "xmlns:default_db");
                    if (defNs != null) defaultNamespace = defNs.trim();
                } else if (parser.getName().equals("FeatureTypeList")) {
                    break;
                } else if (parser.getName().equals("ServiceExceptionReport")) {
                    // The RuntimeException that carries the report text passes through the generic
                    // catch below and is rethrown with the same message.
                    String serviceException = ServiceExceptionParser.readServiceException(parser);
                    throw new RuntimeException(serviceException);
                }
            }
            // without a FeatureTypeList this fails with a parser error
            parseFeatureTypeList(parser);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // Each failure is wrapped with a localized prefix from the App resources, so callers
            // only ever get a RuntimeException.
            throw new RuntimeException(App.instance.getString(R.string.error_xml_parser) + ": " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(App.instance.getString(R.string.net_error) + ": " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }
}
