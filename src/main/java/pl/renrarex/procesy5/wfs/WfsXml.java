/*
 * Builds WFS Transaction and Insert XML text from column definitions and string values.
 * buildTransaction writes a complete document with one Insert, and appendInsert writes a bare
 * Insert for a caller that supplies the wrapper. Both go through appendField, which writes a
 * column only when it is visible and has a non-empty value, and appendField calls appendValue,
 * which formats the value by its DataType kind. Both methods report whether any field was written,
 * so callers can detect an empty insert.
 */
package pl.renrarex.procesy5.wfs;

import android.text.TextUtils;

import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.DataType.Option;
import pl.renrarex.procesy5.model.DataType.Tagged;
import pl.renrarex.procesy5.model.TimelineModel;

public final class WfsXml {
    public interface RowIterator {
        String[] getEditedValues();
        String[] getOriginalValues();
        boolean hasNext();
        TimelineModel.RowState getRowState();
    }

    /**
     * The listed kinds are XML-escaped, while kinds that reach default are written as given, so
     * any markup in such values stays markup. A null value becomes empty text.
     */
    public static void appendValue(StringBuilder xml, Tagged type, String strval) {
        int ktype = type == null ? DataType.KIND_ANY : type.code;
        if (strval == null) strval = "";
        switch (ktype) {
            case DataType.KIND_REAL:
            case DataType.KIND_TEXT:
            case DataType.KIND_INT:
            case DataType.KIND_DATE:
            case DataType.KIND_BLOB:
                xml.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(strval));
                break;
            // type.value must be an Option[]. When Option.indexOf finds a position, that
            // option's name is written, otherwise the raw value.
            case DataType.KIND_GEOM_OTHER:
                // Throws ClassCastException here if type.value is not an Option[].
                Option[] values = (Option[]) type.value;
                int pos = Option.indexOf(strval, values);
                xml.append(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(pos >= 0 ? values[pos].name : strval));
                break;
            default: xml.append(strval); break;
        }
    }

    /**
     * The element name comes from col.label and its default namespace from col.name; neither is
     * escaped. Writes nothing and returns false for a null or hidden column, or for a null or
     * empty value.
     */
    private static boolean appendField(StringBuilder buf, Column col, String value) {
        boolean added = false;
        if (col != null && col.visible && !TextUtils.isEmpty(value)) {
            added = true;
            buf.append("<").append(col.label).append(" xmlns=\"").append(col.name).append("\">");
            appendValue(buf, col.kind, value);
            buf.append("</").append(col.label).append(">");
        }
        return added;
    }

    public static String buildTransaction(String namespace, String table, Column[] columns, String[] values) {
        // Only exactly four columns are accepted, and values must have at least that many entries;
        // anything else returns null.
        if (TextUtils.isEmpty(namespace) || columns == null || columns.length != 4) {
            return null;
        }

        boolean hasData = false;
        final StringBuilder xml = new StringBuilder(4096);
        namespace = org.apache.commons.lang3.StringEscapeUtils.escapeXml10(namespace);

        xml.append("<Transaction xmlns=\"http://www.opengis.net/wfs\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" version=\"1.0.0\" service=\"WFS\" xmlns:p5_default_db=\"https://server.example/wfs/default_db\"")
                .append(" xmlns:gml=\"").append("http://www.opengis.net/gml").append("\">");
        xml.append("<Insert xmlns=\"http://www.opengis.net/wfs\">");
        xml.append("<").append(table).append(" xmlns=\"").append(namespace).append("\">");

        // Values are paired with columns by position.
        for (int i = 0, j = columns.length; i < j; ++i) {
            hasData |= appendField(xml, columns[i], values[i]);
        }

        xml.append("</").append(table).append(">").append("</Insert>");
        xml.append("</Transaction>");
        // Returns null when no column produced a field, so an Insert with an empty feature is
        // never returned.
        return hasData ? xml.toString() : null;
    }

    /**
     * Writes one Insert with no Transaction wrapper. A non-null order maps a value position to a
     * column index. ignoredIndex is a value position to leave out, and -1 keeps all. Returns whether
     * any field was written.
     */
    public static boolean appendInsert(StringBuilder xml, String namespace, String table, Column[] columns, short[] order, String[] values, int ignoredIndex) {
        boolean hasData = false;
        xml.append("<Insert xmlns=\"http://www.opengis.net/wfs\">");
        // The namespace is appended as given here, without the escaping that buildTransaction
        // applies.
        xml.append("<").append(table).append(" xmlns=\"").append(namespace).append("\">");

        Column col;
        // With order, values[i] goes to columns[order[i]], e.g. order {2,0} sends values[0] to
        // columns[2]. ignoredIndex is compared with the value position i, before the order
        // mapping.
        for (int i = -1, j = values.length; ++i < j; ) {
            if (i == ignoredIndex) continue;
            col = columns[order == null ? i : order[i]];
            hasData |= appendField(xml, col, values[i]);
        }

        xml.append("</").append(table).append(">").append("</Insert>");
        return hasData;
    }
}
