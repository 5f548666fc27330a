/*
 * Turns a WFS feature response into rows of strings, one String[] per feature, for a table whose
 * columns are set up beforehand. configure must be called first: it stores the target list and
 * builds attributeMap from qualified element name to column, and onStream returns without reading
 * when that map is missing or empty. onStream finds the wfs:FeatureCollection root and hands over
 * to parseMembers. That method walks each gml:featureMember, fills a row from matching child
 * elements and appends the row to the shared list, reporting the running count to the listener.
 * takeRows hands the list back and clears it, and reset drops both the map and the list.
 */
package pl.renrarex.procesy5.wfs;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.XmlReader;

public final class FeatureCollectionParser implements HttpRequest.ResponseHandler {
    private String typeName;
    /**
     * Column definitions; the array's length sets the width of every row.
     */
    private FeatureAttribute[] attributes;
    /**
     * Keys have the form prefix:name, as built in configure, so they match raw element names while
     * namespace processing is off.
     */
    private HashMap<String, FeatureAttribute> attributeMap = null;
    /**
     * Caller-owned list that parsed rows are appended to; it is not cleared first, so rows already
     * in it stay in front.
     */
    private ArrayList<String[]> rows;

    public int offset;
    public int limit;
    public int matchedCount;

    /**
     * Receives rows.size() after each row; when null, no progress is reported.
     */
    private ProgressListener listener;

    /**
     * Expects the parser on the wfs:FeatureCollection start tag. Children other than
     * gml:featureMember are skipped whole, as are member contents not named typeName. Every child
     * is consumed fully, so the END_TAG that ends the walk is the collection's own.
     */
    private void parseMembers(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "wfs:FeatureCollection");
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            int evType = parser.getEventType();
            if (evType != XmlPullParser.START_TAG) continue;
            String tagName = parser.getName();
            int numOfCols = attributes.length;
            if (tagName.equals("gml:featureMember")) {
                parser.require(XmlPullParser.START_TAG, null, "gml:featureMember");
                while (parser.next() != XmlPullParser.END_TAG) {
                    evType = parser.getEventType();
                    if (evType != XmlPullParser.START_TAG) continue;
                    // typeName is compared with the raw element name, so it must carry the same
                    // prefix the server uses, e.g. "ns:parcel".
                    if (parser.getName().equals(typeName)) {
                        HashMap<String, FeatureAttribute> attrs = attributeMap;
                        // A fresh row for each feature; a column whose element is absent stays
                        // null. attr.index must be below attributes.length.
                        String[] row = new String[numOfCols];
                        parser.require(XmlPullParser.START_TAG, null, typeName);
                        while (parser.next() != XmlPullParser.END_TAG) {
                            evType = parser.getEventType();
                            if (evType != XmlPullParser.START_TAG) continue;
                            tagName = parser.getName();
                            // Element names not in the map are skipped below; if an element
                            // repeats, the later value overwrites the earlier one in the row.
                            FeatureAttribute attr = attrs.get(tagName);
                            if (attr != null) {
                                switch (attr.type) {
                                    case DataType.KIND_REAL:
                                    case DataType.KIND_TEXT:
                                    case DataType.KIND_INT:
                                    case DataType.KIND_DATE:
                                    case DataType.KIND_TIME:
                                    case DataType.KIND_DATETIME:
                                    case DataType.KIND_BLOB:
                                    case DataType.KIND_POINT:
                                    case DataType.KIND_GEOM_OTHER:
                                        // Simple kinds keep only the element's text content.
                                        row[attr.index] = XmlReader.readText(parser, tagName);
                                        break;
                                    case DataType.KIND_LINE:
                                    case DataType.KIND_POLYGON:
                                    case DataType.KIND_COLLECTION:
                                    case DataType.KIND_MULTI:
                                        // copy the element's content back as markup
                                        int col = attr.index;
                                        parser.require(XmlPullParser.START_TAG, null, tagName);
                                        StringBuilder text = new StringBuilder(512);
                                        // depth counts open elements, starting at 1 for the
                                        // attribute element itself, and the loop ends when that
                                        // element's own end tag brings depth to 0; that tag is not
                                        // written. Example:
                                        // <ns:geom><gml:LineString><gml:coordinates>1,2
                                        // 3,4</gml:coordinates></gml:LineString></ns:geom> stores
                                        // <gml:LineString><gml:coordinates>1,2
                                        // 3,4</gml:coordinates></gml:LineString>. The parser is
                                        // left on the attribute's END_TAG, so the enclosing loop
                                        // goes on with the next sibling.
                                        for (int depth = 1; depth != 0 && (evType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
                                            switch (parser.next()) {
                                                case XmlPullParser.START_TAG:
                                                    ++depth;
                                                    // Attributes are written as name="value" in document
                                                    // order, with values appended as the parser returns
                                                    // them.
                                                    text.append('<').append(parser.getName());
                                                    int n = parser.getAttributeCount();
                                                    if (n > 0) {
                                                        for (int i = 0; i < n; ++i) {
                                                            text.append(' ').append(parser.getAttributeName(i))
                                                                    .append("=\"").append(parser.getAttributeValue(i)).append('"');
                                                        }
                                                    }
                                                    text.append('>');
                                                    break;
                                                case XmlPullParser.END_TAG:
                                                    if (--depth > 0) text.append("</").append(parser.getName()).append('>');
                                                    break;
                                                default:
                                                    // Text between tags, whitespace included, is copied
                                                    // as it stands.
                                                    text.append(parser.getText());
                                                    break;
                                            }
                                        }
                                        row[col] = text.toString();
                                        break;
                                    default:
                                        // Kinds not listed set attr to null, so the element is
                                        // skipped below.
                                        attr = null;
                                        break;
                                }
                            }
                            // skip consumes the element through its end tag, which keeps the loop
                            // aligned to end on the feature's own END_TAG.
                            if (attr == null) XmlReader.skip(parser);
                        }

                        rows.add(row);
                        // The count includes any rows that were already in the list before this
                        // parse.
                        if (listener != null) listener.onProgress(rows.size());
                    } else {
                        XmlReader.skip(parser);
                    }
                }
            } else {
                XmlReader.skip(parser);
            }
        }
    }

    /**
     * Returns the filled list and drops this parser's reference; configure has to be called again
     * before another parse can add rows.
     */
    public ArrayList<String[]> takeRows() {
        ArrayList<String[]> rows = this.rows;
        this.rows = null;
        return rows;
    }

    /**
     * rows is appended to in place; the paging fields are only stored here. The lookup key is
     * typeName's prefix plus ":" plus the attribute name, e.g. "ns:parcel" with attribute "area"
     * gives "ns:area". Without a prefix the key starts with ":".
     */
    public void configure(String typeName, FeatureAttribute[] attrs, ArrayList<String[]> rows, int offset,
                          int limit, int matchedCount) {
        this.typeName = typeName;
        this.attributes= attrs;
        this.rows = rows;
        this.offset = offset;
        this.limit = limit;
        this.matchedCount = matchedCount;

        // The prefix is the text before the first colon, and only when that colon is not the first
        // character; "parcel" and ":parcel" both give an empty prefix.
        String typeNS = "";
        if (typeName != null) {
            int sep = typeName.indexOf(':');
            if (sep > 0) typeNS = typeName.substring(0, sep);
        }

        int n = attrs.length;
        HashMap<String, FeatureAttribute> map = new HashMap<>(n);
        // Null or unnamed attributes get no key and so are never filled; if two attributes share a
        // name, the later one wins.
        for (int i = -1; ++i < n; ) {
            FeatureAttribute attr = attrs[i];
            if (attr == null || TextUtils.isEmpty(attr.name)) continue;
            map.put(typeNS + ":" + attr.name, attr);
        }
        this.attributeMap = map;
    }

    /**
     * After reset, onStream returns at once until configure is called again.
     */
    public void reset() {
        this.attributeMap = null;
        this.rows = null;
    }

	@Override
	public void onProgress(ProgressListener listener) {
		this.listener = listener;
	}

    @Override
    public void onStream(InputStream stream) {
        // Without a configured map there is nothing to match, so the stream is left unread and no
        // error is raised.
        if (attributeMap == null || attributeMap.size() == 0) return;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);

            boolean docStart = false;
            // The scan stops at the first wfs:FeatureCollection; if none occurs before the end,
            // nothing is parsed and no error is raised.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("wfs:FeatureCollection")) {
                    docStart = true;
                    break;
                } else if (parser.getName().equals("ServiceExceptionReport")) {
                    // The exception passes through the generic catch below and keeps its message.
                    String serviceException = ServiceExceptionParser.readServiceException(parser);
                    throw new RuntimeException(serviceException);
                }
            }
            if (docStart) {
                parseMembers(parser);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new RuntimeException(App.instance.getString(R.string.error_xml_parser) + ": " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(App.instance.getString(R.string.net_error) + ": " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * One column. name is joined with the type prefix in configure to form the lookup key, index
     * is the column's position in each row, and type is a DataType kind that chooses between text
     * capture and markup capture.
     */
    public static final class FeatureAttribute {
        public final String name;
        public final int index;
        public final int type;

        public FeatureAttribute(String name, int index, int type) {
            this.name = name;
            this.index = index;
            this.type = type;
        }
    }
}
