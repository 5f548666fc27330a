/*
 * Parses a WFS DescribeFeatureType XSD, received as an HTTP response stream, into a list of Column
 * objects for one requested feature type. onStream resets every output field, then walks the
 * schema's top-level children with a pull parser that keeps namespace prefixes in tag and
 * attribute names. It hands each xsd:extension found in a named complexType to parseExtension,
 * which appends one column per xsd:element. A column whose type matches no built-in XSD or GML
 * name is stored with a null type. Once the whole schema has been read, it is replaced by a copy
 * typed with the enumeration domain of the matching named simpleType, or with the generic KIND_ANY
 * type.
 */
package pl.renrarex.procesy5.wfs;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.ui.XmlReader;

/**
 * WFS DescribeFeatureType response handler that builds the column schema
 * for a single feature type.
 */
public final class SchemaParser implements HttpRequest.ResponseHandler {
    /**
     * Columns whose declared type matched no built-in case, mapped to the lowercased local part of
     * that type name. parseExtension fills this map and the end of onStream consumes it.
     */
    private final HashMap<Column, String> unresolvedTypes = new HashMap<>(4);
    /**
     * Enumeration domains from named simpleTypes, keyed by lowercased local name so lookups with
     * unresolvedTypes values ignore case and prefix. For example, simpleType Status and a column
     * type default_db:Status both reduce to status.
     */
    private final HashMap<String, DataType.Tagged> enumDomains = new HashMap<>(4);
    /** Columns resolved during parsing; valid only after the stream ends. */
    public final ArrayList<Column> attributes = new ArrayList<>();
    /** XSD element name that matched the requested feature type name. */
    public String matchedElementName = "";
    /** Local-name XSD type of the matched element. */
    public String elementType = "";
    /** Name of the complexType whose xsd:extension was parsed. */
    public String baseType = "";
    /** Value of the schema's xmlns:default_db attribute. */
    public String namespace = "";
    /**
     * Feature type to look for, compared case-insensitively with top-level xsd:element names; when
     * it is empty, onStream only resets state and parses nothing.
     */
    public final String requestedName;

    public SchemaParser(final String typename) {
        requestedName = typename;
    }

    /**
     * Progress is ignored; only the finished stream is consumed.
     */
    @Override
    public final void onProgress(final ProgressListener listener) {}

    /**
     * Parses one xsd:extension whose start tag is current and returns with its end tag current.
     * typeName is the enclosing complexType's name and is recorded as baseType. Each xsd:element
     * inside an xsd:sequence child becomes a Column appended to attributes, and any other child is
     * skipped.
     */
    private void parseExtension(final XmlPullParser parser, final String typeName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "xsd:extension");
        baseType = typeName == null ? "" : typeName;
        // Loops of this shape end on the END_TAG of the element whose start tag was current,
        // because every nested start tag is fully consumed or skipped before next() is called
        // again.
        while (parser.next() != XmlPullParser.END_TAG)
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                switch (name) {
                    case "xsd:sequence":
                        parser.require(XmlPullParser.START_TAG, null, name);
                        while (parser.next() != XmlPullParser.END_TAG)
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                final String subName = parser.getName();
                                switch (subName) {
                                    case "xsd:element":
                                        parser.require(XmlPullParser.START_TAG, null, subName);
                                        // Defaults used when an attribute is absent: not nillable,
                                        // and writable, creatable and readable.
                                        boolean nillable = false, editable = true, insertable = true, visible = true;
                                        String field = "", typeStr, fieldName = "";
                                        int fieldSize = 0;
                                        // With namespace processing off, p5:x is a literal
                                        // attribute name distinct from plain x, so each lookup
                                        // tries both spellings. The order varies: type and
                                        // id_zasob try the plain name first, while label and the
                                        // allow_ flags try the prefixed one first.
                                        String attrValue = parser.getAttributeValue(null, "name");
                                        if (attrValue != null) field = attrValue.trim();
                                        typeStr = parser.getAttributeValue(null, "type");
                                        if (typeStr == null) typeStr = parser.getAttributeValue(null, "p5" + ':' + "type");
                                        // Lowercasing lets the switch below match any case, e.g.
                                        // xsd:dateTime becomes xsd:datetime; a missing type
                                        // becomes empty and falls to the default branch.
                                        typeStr = typeStr == null ? "" : typeStr.toLowerCase().trim();
                                        attrValue = parser.getAttributeValue(null, "p5" + ':' + "label");
                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "label");
                                        if (attrValue != null) fieldName = attrValue.trim();
                                        attrValue = parser.getAttributeValue(null, "id_zasob");
                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "p5" + ':' + "id_zasob");
                                        if (attrValue != null) fieldSize = ParseUtils.parseIntOrDefault(attrValue, 0);
                                        attrValue = parser.getAttributeValue(null, "nillable");
                                        if (attrValue != null) nillable = ParseUtils.parseBoolean(attrValue, false);
                                        attrValue = parser.getAttributeValue(null, "p5" + ':' + "allow_write");
                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "allow_write");
                                        if (attrValue != null) editable = ParseUtils.parseBoolean(attrValue, true);
                                        attrValue = parser.getAttributeValue(null, "p5" + ':' + "allow_create");
                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "allow_create");
                                        if (attrValue != null) insertable = ParseUtils.parseBoolean(attrValue, true);
                                        attrValue = parser.getAttributeValue(null, "p5" + ':' + "allow_read");
                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "allow_read");
                                        if (attrValue != null) visible = ParseUtils.parseBoolean(attrValue, true);
                                        boolean unresolved = false;
                                        int kind;
                                        DataType.Tagged dataType;
                                        // Known XSD and GML names map straight to a kind, and any
                                        // other gml: type counts as KIND_MULTI. Anything else,
                                        // such as a reference to a named simpleType, is marked
                                        // unresolved.
                                        switch (typeStr) {
                                            case "xsd:string":
                                                kind = DataType.KIND_TEXT;
                                                break;
                                            case "xsd:decimal":
                                                kind = DataType.KIND_REAL;
                                                break;
                                            case "xsd:integer":
                                                kind = DataType.KIND_INT;
                                                break;
                                            case "gml:polygonpropertytype":
                                                kind = DataType.KIND_POLYGON;
                                                break;
                                            case "gml:linestringpropertytype":
                                                kind = DataType.KIND_LINE;
                                                break;
                                            case "gml:pointpropertytype":
                                                kind = DataType.KIND_POINT;
                                                break;
                                            case "gml:geometrypropertytype":
                                                kind = DataType.KIND_MULTI;
                                                break;
                                            case "xsd:date":
                                                kind = DataType.KIND_DATE;
                                                break;
                                            case "xsd:time":
                                                kind = DataType.KIND_TIME;
                                                break;
                                            case "xsd:datetime":
                                                kind = DataType.KIND_DATETIME;
                                                break;
                                            default:
                                                if (typeStr.startsWith("gml:")) kind = DataType.KIND_MULTI;
                                                else {
                                                    unresolved = true;
                                                    kind = DataType.KIND_ANY;
                                                }
                                                break;
                                        }
                                        // An unresolved column gets a null type here; the KIND_ANY
                                        // value set in the default branch is not used for it.
                                        if (unresolved) dataType = null;
                                        else dataType = DataType.constantFor(kind);
                                        // The column is added at once so that its position in
                                        // attributes follows document order, even when its type is
                                        // only filled in after the whole schema has been read.
                                        final Column column = new Column(namespace, field, requestedName, fieldName, dataType, fieldSize, nillable, editable, insertable, visible);
                                        attributes.add(column);
                                        if (unresolved) {
                                            // Only the local part is kept for the enumDomains
                                            // lookup, e.g. default_db:status has its colon at
                                            // index 10, so substring(11) gives status.
                                            int index = typeStr.lastIndexOf(':');
                                            if (index >= 0) typeStr = typeStr.substring(++index);
                                            unresolvedTypes.put(column, typeStr);
                                        }
                                        // the element has no children; move to its end tag
                                        parser.nextTag(); parser.require(XmlPullParser.END_TAG, null, subName);
                                        break;
                                    default:
                                        XmlReader.skip(parser);
                                        break;
                                }
                            }
                        break;
                    default:
                        XmlReader.skip(parser);
                        break;
                }
            }
    }

    @Override
    public final void onStream(final InputStream stream) {
        // Every output is reset first, so a reused instance does not mix results from two streams,
        // and an empty requestedName leaves all results empty.
        unresolvedTypes.clear();
        enumDomains.clear();
        attributes.clear();
        matchedElementName = "";
        elementType = "";
        baseType = "";
        namespace = "";
        if (TextUtils.isEmpty(requestedName)) return;
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns qualified names such as xsd:schema,
            // and every case below compares those prefixed strings literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag(); // should be start of the root element - schema
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String rootName = parser.getName();
                switch (rootName) {
                    case "xsd:schema":
                        parser.require(XmlPullParser.START_TAG, null, rootName); // Schema
                        // The xmlns:default_db declaration reads as an ordinary attribute here,
                        // and its value is passed as namespace to every column built afterwards.
                        String attrValue = parser.getAttributeValue(null, "xmlns:default_db");
                        if (attrValue != null) namespace = attrValue.trim();
                        // Stops at the schema's end tag, or at document end if the stream is cut
                        // short.
                        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                final String name = parser.getName();
                                switch (name) {
                                    case "xsd:element":
                                        parser.require(XmlPullParser.START_TAG, null, name);
                                        String element = parser.getAttributeValue(null, "name");
                                        // On a match, matchedElementName takes the requested
                                        // spelling, not the element's. elementType takes the local
                                        // part of its type with case kept, e.g.
                                        // default_db:ParcelType gives ParcelType. Non-matching
                                        // elements are consumed the same way.
                                        if (element != null && element.equalsIgnoreCase(requestedName)) {
                                            matchedElementName = requestedName;
                                            element = parser.getAttributeValue(null, "type");
                                            if (element != null) {
                                                int index = element.lastIndexOf(':');
                                                if (index >= 0) element = element.substring(++index);
                                                elementType = element;
                                            }
                                        }
                                        // A top-level element must be empty: a child element makes
                                        // require throw, and this surfaces as the XML parser
                                        // error.
                                        parser.nextTag(); parser.require(XmlPullParser.END_TAG, null, name);
                                        break;
                                    // Every named complexType is scanned, whether or not it is the
                                    // matched element's type. Columns from each extension in the
                                    // schema therefore accumulate in attributes, and baseType ends
                                    // as the name of the last one parsed.
                                    case "xsd:complexType":
                                        parser.require(XmlPullParser.START_TAG, null, name);
                                        element = parser.getAttributeValue(null, "name");
                                        // Anonymous complexTypes are skipped along with their
                                        // content.
                                        if (TextUtils.isEmpty(element)) { XmlReader.skip(parser); break; }
                                        while (parser.next() != XmlPullParser.END_TAG) {
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                final String subName = parser.getName();
                                                switch (subName) {
                                                    // An extension is accepted either wrapped in
                                                    // complexContent or placed directly under the
                                                    // complexType.
                                                    case "xsd:complexContent":
                                                        parser.require(XmlPullParser.START_TAG, null, subName);
                                                        while (parser.next() != XmlPullParser.END_TAG)
                                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                                final String subSubName = parser.getName();
                                                                switch (subSubName) {
                                                                    case "xsd:extension":
                                                                        parseExtension(parser, element);
                                                                        break;
                                                                    default:
                                                                        XmlReader.skip(parser);
                                                                        break;
                                                                }
                                                            }
                                                        break;
                                                    case "xsd:extension":
                                                        parseExtension(parser, element);
                                                        break;
                                                    default:
                                                        XmlReader.skip(parser);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    case "xsd:simpleType":
                                        parser.require(XmlPullParser.START_TAG, null, name);
                                        // The simpleType name is reduced to its lowercased,
                                        // trimmed local part so it matches the keys that
                                        // parseExtension stores in unresolvedTypes; an unnamed
                                        // simpleType is skipped.
                                        element = parser.getAttributeValue(null, "name");
                                        if (element == null) { XmlReader.skip(parser); break; }
                                        int index = element.lastIndexOf(':');
                                        if (index >= 0) element = element.substring(++index);
                                        element = element.toLowerCase().trim();
                                        while (parser.next() != XmlPullParser.END_TAG)
                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                final String subName = parser.getName();
                                                switch (subName) {
                                                    case "xsd:restriction":
                                                        parser.require(XmlPullParser.START_TAG, null, subName);
                                                        final ArrayList<DataType.Option> options = new ArrayList<>();
                                                        while (parser.next() != XmlPullParser.END_TAG)
                                                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                                final String subSubName = parser.getName();
                                                                switch (subSubName) {
                                                                    case "xsd:enumeration":
                                                                        parser.require(XmlPullParser.START_TAG, null, subSubName);
                                                                        String value, label;
                                                                        // value falls back from the plain to the prefixed
                                                                        // attribute. label tries the prefixed name first,
                                                                        // and a blank label becomes null.
                                                                        attrValue = parser.getAttributeValue(null, "value");
                                                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "p5" + ':' + "value");
                                                                        if (attrValue != null) value = attrValue.trim();
                                                                        else value = null;
                                                                        attrValue = parser.getAttributeValue(null, "p5" + ':' + "label");
                                                                        if (attrValue == null) attrValue = parser.getAttributeValue(null, "label");
                                                                        if (attrValue != null) {
                                                                            label = attrValue.trim();
                                                                            if (TextUtils.isEmpty(label)) label = null;
                                                                        } else label = null;
                                                                        // An enumeration with a missing or blank value is
                                                                        // dropped and adds no option.
                                                                        if (!TextUtils.isEmpty(value)) options.add(new DataType.Option(value, label));
                                                                        // the element has no children; move to its end tag
                                                                        parser.nextTag(); parser.require(XmlPullParser.END_TAG, null, subSubName);
                                                                        break;
                                                                    default:
                                                                        XmlReader.skip(parser);
                                                                        break;
                                                                }
                                                            }
                                                        // A restriction with no usable enumerations stores
                                                        // null choices rather than an empty array.
                                                        final DataType.Option[] choices;
                                                        int size = options.size();
                                                        if (size > 0) {
                                                            choices = new DataType.Option[size];
                                                            options.toArray(choices);
                                                        } else choices = null;
                                                        // The domain is registered with KIND_GEOM_OTHER; if
                                                        // two simpleTypes share a local name, the later one
                                                        // replaces the earlier.
                                                        enumDomains.put(element, new DataType.Tagged(DataType.KIND_GEOM_OTHER, choices));
                                                        break;
                                                    default:
                                                        XmlReader.skip(parser);
                                                        break;
                                                }
                                            }
                                        break;
                                    default:
                                        XmlReader.skip(parser);
                                        break;
                                }
                            }
                        break;
                    case "ServiceExceptionReport":
                        // WFS returned an OGC service exception instead of the requested XSD;
                        // surface its reason as the error.
                        final String serviceErr = ServiceExceptionParser.readServiceException(parser);
                        // Thrown inside the try block, so the final catch rethrows it with the
                        // same reason text.
                        throw new RuntimeException(serviceErr);
                    default:
                        // Any other root element is rejected with an exception that has no
                        // message, so the final catch rethrows it with a null message.
                        throw new RuntimeException();
                }
            }
            // resolve column types that refer to named simple types
            if (unresolvedTypes.size() > 0) {
                for (Map.Entry<Column, String> entry : unresolvedTypes.entrySet()) {
                    final Column key = entry.getKey();
                    if (key.kind == null) {
                        DataType.Tagged kind = enumDomains.get(entry.getValue());
                        if (kind == null) kind = DataType.constantFor(DataType.KIND_ANY);
                        // The column is replaced at its original index to keep document order. The
                        // replacement is rebuilt from the old column's field values with the
                        // looked-up type.
                        int index = attributes.indexOf(key);
                        if (index >= 0) {
                            attributes.remove(index);
                            attributes.add(index, new Column(key.name, key.label, key.alias, key.text, kind, key.index, key.sortable, key.searchable, key.visible, key.required));
                        }
                    }
                }
                // Emptied once applied, so no stale entries remain after a successful parse.
                unresolvedTypes.clear();
            }
        } catch (final XmlPullParserException ex) {
            ex.printStackTrace();
            // Every failure leaves onStream as a RuntimeException. Parser and I/O errors get a
            // localized prefix from the App resources, for example the net_error text followed by
            // the exception message.
            throw new RuntimeException(App.instance.getString(R.string.error_xml_parser) + ": " + ex.getMessage());
        } catch (final IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(App.instance.getString(R.string.net_error) + ": " + ex.getMessage());
        } catch (final Exception ex) {
            ex.printStackTrace();
            // This catch also receives the RuntimeExceptions thrown above for service exception
            // reports and unknown root elements.
            throw new RuntimeException(ex.getMessage());
        }
    }
}
