/*
 * Reads a WFS transaction response into status and insertedIds. onStream uses nested loops that
 * mirror the expected layout: wfs:WFS_TransactionResponse holds a wfs:TransactionResult with a
 * wfs:Status, and a wfs:InsertResult with ogc:FeatureId elements. Each level skips unknown
 * children whole, so every loop exits on its own parent's end tag, and each loop also breaks on
 * END_DOCUMENT for truncated input. A top-level ServiceExceptionReport is turned into a
 * RuntimeException, as are parser and I/O errors.
 */
package pl.renrarex.procesy5.wfs;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.XmlReader;

public final class TransactionResponseParser implements HttpRequest.ResponseHandler {
    /**
     * A non-static inner class, so each instance keeps a reference to the parser that made it.
     * prefix is the fid text before the first dot, and number is the integer after it.
     */
    public final class InsertedFeatureId {
        public String prefix;
        public int number;

        public InsertedFeatureId(String prefix, int number) {
            this.prefix = prefix;
            this.number = number;
        }
    }

    /**
     * Name of the element inside wfs:Status, prefix included, e.g.
     * <wfs:Status><wfs:SUCCESS/></wfs:Status> gives "wfs:SUCCESS"; stays null if no status is
     * seen.
     */
    public String status = null;
    /**
     * Created at the first wfs:InsertResult even if that element holds no valid ids, so null means
     * no InsertResult appeared at all.
     */
    public ArrayList<InsertedFeatureId> insertedIds = null;

    private static final String namespace = null;

	@Override
	public void onProgress(ProgressListener listener) {}

	@Override
	public void onStream(InputStream stream) {
		try {
            XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);

            // Each top-level element is consumed by its case, so the loop normally ends at the
            // END_DOCUMENT check.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                switch (parser.getName()) {
                    case "wfs:WFS_TransactionResponse":
                        parser.require(XmlPullParser.START_TAG, namespace, "wfs:WFS_TransactionResponse");
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                            switch (parser.getName()) {
                                case "wfs:TransactionResult":
                                    parser.require(XmlPullParser.START_TAG, namespace, "wfs:TransactionResult");
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                        if (parser.getName().equals("wfs:Status")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "wfs:Status");
                                            // If Status holds several child elements, the last
                                            // one's name is kept.
                                            while (parser.next() != XmlPullParser.END_TAG) {
                                                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                                                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                                status = parser.getName();
                                                XmlReader.skip(parser);
                                            }
                                        } else {
                                            XmlReader.skip(parser);
                                        }
                                    }
                                    break;
                                case "wfs:InsertResult":
                                    parser.require(XmlPullParser.START_TAG, namespace, "wfs:InsertResult");
                                    if (insertedIds == null) insertedIds = new ArrayList<>();
                                    while (parser.next() != XmlPullParser.END_TAG) {
                                        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) break;
                                        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                                        if (parser.getName().equals("ogc:FeatureId")) {
                                            parser.require(XmlPullParser.START_TAG, namespace, "ogc:FeatureId");
                                            final String fid = parser.getAttributeValue(null, "fid");
                                            if (fid != null) {
                                                // The fid is split at the first dot: "parcels.42"
                                                // gives prefix "parcels" and number 42. A leading
                                                // dot, no dot, or a tail that is not a non-negative
                                                // int, as in "parcels.4.2", "parcels.x" or
                                                // "parcels.-3", drops the id.
                                                int dotIndex = fid.indexOf(".");
                                                if (dotIndex > 0) {
                                                    int num = -1;
                                                    try { num = Integer.parseInt(fid.substring(dotIndex + 1)); } catch (NumberFormatException e) { e.printStackTrace(); }
                                                    if (num >= 0) {
                                                        insertedIds.add(new InsertedFeatureId(fid.substring(0, dotIndex), num));
                                                    }
                                                }
                                            }
                                            // FeatureId must be an empty element, because nextTag
                                            // throws on text or on a child element.
                                            parser.nextTag();
                                            parser.require(XmlPullParser.END_TAG, namespace, "ogc:FeatureId");
                                        } else {
                                            XmlReader.skip(parser);
                                        }
                                    }
                                    break;
                                default: XmlReader.skip(parser); break;
                            }
                        }
                        break;
                    case "ServiceExceptionReport":
                        // The exception passes through the generic catch below and keeps its
                        // message.
                        String serviceException = ServiceExceptionParser.readServiceException(parser);
                        throw new RuntimeException(serviceException);
                    default: XmlReader.skip(parser); break;
                }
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
}
