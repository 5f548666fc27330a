/*
 * Reads element text and skips subtrees through an XmlPullParser. Both methods expect the parser
 * on a START_TAG and leave it on the matching END_TAG.
 */
package pl.renrarex.procesy5.ui;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers for XmlPullParser.
 */
public final class XmlReader {
    /** Reads the text content of the current element, or "" when it has none. */
    public static String readText(XmlPullParser xmlPullParser, String tag) throws IOException, XmlPullParserException {
        String text;
        String result = "";
        xmlPullParser.require(XmlPullParser.START_TAG, null, tag);
        // An element with no text goes straight to its END_TAG. If a child element follows the
        // text, nextTag stops on it and the require below throws.
        if (xmlPullParser.next() == XmlPullParser.TEXT) {
            text = xmlPullParser.getText();
            xmlPullParser.nextTag();
        } else {
            text = result;
        }
        xmlPullParser.require(XmlPullParser.END_TAG, null, tag);
        if (text != null) {
            result = text;
        }
        return result;
    }

    /** Skips the current start tag together with all of its nested content. */
    public static void skip(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        // depth counts open elements: for <a><b/></a>, starting at a, it goes 1, 2, 1, 0 and stops
        // on a's END_TAG.
        while (depth != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }
}
