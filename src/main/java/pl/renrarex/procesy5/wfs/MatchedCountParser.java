/*
 * Reads the total feature count that a WFS server puts in the numberMatched attribute of the
 * wfs:FeatureCollection root, and stores it in matchedCount. Scanning stops at the first such
 * element, so the rest of the stream is never read. A ServiceExceptionReport found first becomes a
 * RuntimeException, as do parser and I/O errors.
 */
package pl.renrarex.procesy5.wfs;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class MatchedCountParser implements HttpRequest.ResponseHandler {
    /**
     * Stays at 0, or at an earlier value, when the attribute is absent or no collection element
     * appears.
     */
    public long matchedCount;

	@Override
	public void onProgress(ProgressListener listener) {}

	@Override
	public void onStream(InputStream stream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				// The name is matched as written, prefix included, because namespace processing is
				// off.
				if (parser.getName().equals("wfs:FeatureCollection")) {
					String num = parser.getAttributeValue(null, "numberMatched");
					if (num != null) {
                        matchedCount = ParseUtils.parseLongOrZero(num);
                    }
					break;
				} else if (parser.getName().equals("ServiceExceptionReport")) {
				    String serviceException = ServiceExceptionParser.readServiceException(parser);
					throw new RuntimeException(serviceException);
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
