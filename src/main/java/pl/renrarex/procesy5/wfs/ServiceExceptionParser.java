/*
 * Reads an OGC service exception report from a pull parser positioned on its root start tag. It
 * returns the trimmed text of the last ServiceException child and skips all other children.
 * SchemaParser throws the returned text as its error message.
 */
package pl.renrarex.procesy5.wfs;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.ui.XmlReader;

// Parses `<ServiceExceptionReport><ServiceException>reason</ServiceException></..>`
// and yields the reason text (empty when there is no ServiceException element).
final class ServiceExceptionParser {
    static String readServiceException(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String msg = "";
        parser.require(XmlPullParser.START_TAG, null, "ServiceExceptionReport");
        // The END_DOCUMENT check ends the loop when the stream stops before the closing tag.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                final String tagName = parser.getName();
                switch (tagName) {
                    case "ServiceException":
                        msg = XmlReader.readText(parser, tagName).trim();
                        break;
                    default:
                        XmlReader.skip(parser);
                        break;
                }
            }
        return msg;
    }
}
