/*
 * Reads the Columns section of a Table element into a map from column name to SortMap.SortEntry
 * holding visibility and order. It expects the parser on the Table start tag and skips every other
 * child through XmlReader.skip. Each Column needs a non-empty name; display "0" hides it, and
 * order comes from ParseUtils.parseShortOrMinusOne. It returns null when no column was kept.
 */
package pl.renrarex.procesy5.tablexml;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.ui.XmlReader;

/**
 * XML table    layout & columns parser.<br>
 * <br>
 * <code><pre>
 *  &lt;Table>&lt;Columns>&lt;Column name="col" order="2" display="1"/></pre></code>
 */
public final class TableColumnsParser {
    /**
     * Parse section 'Columns' and 'Column'.
     */
    public static HashMap<String, SortMap.SortEntry> parseColumns(final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Throws unless the parser is on a Table start tag.
        parser.require(XmlPullParser.START_TAG, null, "Table");

        // When several Columns sections exist, each replaces the map, so the last one decides the
        // result.
        HashMap<String, SortMap.SortEntry> map = null;
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("Columns")) {
                    parser.require(XmlPullParser.START_TAG, null, "Columns");

                    // Columns with the same name overwrite earlier entries.
                    HashMap<String, SortMap.SortEntry> columns = new HashMap<>(16);
                    while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("Column")) {
                                parser.require(XmlPullParser.START_TAG, null, "Column");

                                final String name = parser.getAttributeValue(null, "name");
                                if (!TextUtils.isEmpty(name)) {
                                    // Only display "0" hides a column; a missing attribute or any
                                    // other value leaves it visible.
                                    final boolean visible = !TextUtils.equals(parser.getAttributeValue(null, "display"), "0");

                                    final short order = ParseUtils.parseShortOrMinusOne(parser.getAttributeValue(null, "order"));

                                    // A column is kept when its order is non-negative or it is
                                    // hidden: order="2" display="1" is kept visible at 2,
                                    // display="0" without a usable order is kept hidden, and a
                                    // visible column with a negative order is dropped.
                                    if (order >= 0 || !visible) {
                                        columns.put(name, new SortMap.SortEntry(visible, order));
                                    }

                                    // Column must be an empty element; any child makes the END_TAG
                                    // check throw.
                                    parser.nextTag();
                                    parser.require(XmlPullParser.END_TAG, null, "Column");
                                } else
                                    XmlReader.skip(parser);
                            } else
                                XmlReader.skip(parser);
                        }
                    }
                    //null when no columns were parsed
                    map = columns.size() == 0 ? null : columns;
                } else
                    XmlReader.skip(parser);
            }
        }
        // Returns null when there is no Columns section or its last one kept no column.
        return map;
    }
}
