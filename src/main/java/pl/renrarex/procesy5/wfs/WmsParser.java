/*
 * Parses a WMS capabilities document from an HTTP response stream into a flat list of LayerData.
 * onStream finds WMS_Capabilities, then Capability, and hands each Layer to parseLayer. parseLayer
 * recurses into nested layers and passes its own id down as the parent id, so the hierarchy
 * survives as parent references. Layer ids come from the instance counter layerCount in document
 * order, and neither it nor layers is reset between calls. A ServiceExceptionReport or any parse
 * or read failure surfaces as a RuntimeException carrying a message.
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
import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.wms.LayerData;
import pl.renrarex.procesy5.net.HttpRequest.ResponseHandler;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.ui.XmlReader;

public final class WmsParser implements ResponseHandler {
	/**
	 * A null namespace makes require() check only the event type and name.
	 */
	private final static String NO_NAMESPACE = null;

	private final String source;
	private int layerCount = 0;
	public final ArrayList<LayerData> layers = new ArrayList<LayerData>();

	public WmsParser(final String source) {
		this.source = source;
	}

	/**
	 * Reads the four corners and CRS from attributes; a missing corner attribute or unparseable
	 * number yields null instead of failing, and the element is still consumed. nextTag expects
	 * the element to be empty apart from whitespace and throws otherwise.
	 */
	private static BoundingBox parseBoundingBox(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "BoundingBox");
		BoundingBox result = null;

		try {
			final double minX = ParseUtils.parseDouble(parser.getAttributeValue(null, "minx").trim());
			final double minY = ParseUtils.parseDouble(parser.getAttributeValue(null, "miny").trim());
			final double maxX = ParseUtils.parseDouble(parser.getAttributeValue(null, "maxx").trim());
			final double maxY = ParseUtils.parseDouble(parser.getAttributeValue(null, "maxy").trim());
			final String srs = parser.getAttributeValue(null, "CRS");
			result = new BoundingBox(minX, minY, maxX, maxY, srs);
		} catch (final Exception ignored) {}

		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "BoundingBox");
		return result;
	}

	private void parseLayer(final XmlPullParser parser, final int parentLayerId) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Layer");
		// The id is taken before children are read, so ids follow pre-order: a root gets 0, its
		// first child 1, that child's child 2, the root's second child 3. A layer is added to the
		// list only after its children, so children precede their parent in layers.
		final int layerId = layerCount++;
		String name = "";
		String title = "";
		String abstr = "";
		final ArrayList<String> srsList = new ArrayList<String>(8);
		Envelope bounds = null;
		final ArrayList<BoundingBox> boundingBoxes = new ArrayList<BoundingBox>(8);
		String crs;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			switch (parser.getName()) {
				case "Layer":
					parseLayer(parser, layerId);
					break;

				case "Name":
					// A repeated element overwrites the earlier value; the same holds for Title,
					// Abstract and EX_GeographicBoundingBox.
					name = XmlReader.readText(parser, "Name").trim();
					break;

				case "Title":
					title = XmlReader.readText(parser, "Title").trim();
					break;

				case "Abstract":
					abstr = XmlReader.readText(parser, "Abstract").trim();
					break;

				case "CRS":
					crs = XmlReader.readText(parser, "CRS").trim();
					if (!TextUtils.isEmpty(crs)) {
						srsList.add(crs);
					}
					break;

				case "BoundingBox":
					final BoundingBox boundingBox = parseBoundingBox(parser);
					if (boundingBox != null) {
						boundingBoxes.add(boundingBox);
					}
					break;

				case "EX_GeographicBoundingBox":
					bounds = parseGeographicBoundingBox(parser);
					break;

				default:
					XmlReader.skip(parser);
					break;
			}
		}

		// A layer is kept only with a name, geographic bounds and at least one parsed BoundingBox;
		// a dropped layer still used its id, so its children keep pointing to an id absent from
		// the list.
		if (!TextUtils.isEmpty(name) && bounds != null && boundingBoxes.size() > 0) {
			final LayerData layerData = new LayerData(source, layerId, parentLayerId, name, title, abstr, srsList.toArray(new String[srsList.size()]), bounds, boundingBoxes.toArray(new BoundingBox[boundingBoxes.size()]));
			layers.add(layerData);
		}

		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "Layer");
	}

	/**
	 * Coordinates missing from the element stay 0; a value that fails to parse is logged and left
	 * at 0 while reading continues.
	 */
	private static Envelope parseGeographicBoundingBox(final XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "EX_GeographicBoundingBox");
		double west = 0;
		double east = 0;
		double south = 0;
		double north = 0;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			final String name = parser.getName();

			try {
				switch (name) {
					case "westBoundLongitude":
						west = ParseUtils.parseDouble(XmlReader.readText(parser, "westBoundLongitude"));
						break;

					case "eastBoundLongitude":
						east = ParseUtils.parseDouble(XmlReader.readText(parser, "eastBoundLongitude"));
						break;

					case "southBoundLatitude":
						south = ParseUtils.parseDouble(XmlReader.readText(parser, "southBoundLatitude"));
						break;

					case "northBoundLatitude":
						north = ParseUtils.parseDouble(XmlReader.readText(parser, "northBoundLatitude"));
						break;

					default:
						XmlReader.skip(parser);
						break;
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}

		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "EX_GeographicBoundingBox");
		// Arguments go in the order west, south, east, north.
		return new Envelope(west, south, east, north);
	}

	@Override
	public void onProgress(final ProgressListener progressListener) {
		// Nie obslugiwane
	}

	/**
	 * Scans top-level start tags until a capabilities or exception root is handled; the break
	 * after WMS_Capabilities leaves the rest of the stream unread.
	 */
	@Override
	public void onStream(final InputStream is) {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, element names are compared as written, including any
			// prefix.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(is, null);

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				final String name = parser.getName();

				if (name.equals("WMS_Capabilities")) {
					parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "WMS_Capabilities");

					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
							break;
						}

						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}

						if (parser.getName().equals("Capability")) {
							parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "Capability");

							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
									break;
								}

								if (parser.getEventType() != XmlPullParser.START_TAG) {
									continue;
								}

								if (parser.getName().equals("Layer")) {
									parseLayer(parser, -1);
								} else {
									XmlReader.skip(parser);
								}
							}

							parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "Capability");
						} else {
							XmlReader.skip(parser);
						}
					}

					break;

				} else if (name.equals("ServiceExceptionReport")) {
					final String errorMessage = ServiceExceptionParser.readServiceException(parser);
					// This exception is caught by the general handler below and rethrown with the
					// same message.
					throw new RuntimeException(errorMessage);
				}
			}
		} catch (final XmlPullParserException ex) {
			ex.printStackTrace();
			// XML syntax and network failures get a localized prefix from string resources before
			// their own message.
			throw new RuntimeException(App.instance.getString(R.string.error_xml_parser) + ": " + ex.getMessage());
		} catch (final IOException ex) {
			ex.printStackTrace();
			throw new RuntimeException(App.instance.getString(R.string.net_error) + ": " + ex.getMessage());
		} catch (final Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}
}
