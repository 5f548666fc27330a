package pl.renrarex.procesy5.tablexml;

import android.graphics.Color;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.ui.XmlReader;

public final class StyleReader {

	/**
	 * Returns null when no StrokeColor, StrokeWidth or FillColor is present. StrokeColor goes to
	 * cols and FillColor to rows, matching LayerWriter.
	 */
	public static GridSettings readStyle(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Style");
		GridSettings result = null;
		while(true) 
		{
			int type2 = parser.next();
			if(type2 == XmlPullParser.END_TAG || type2 == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if(parser.getEventType() == XmlPullParser.START_TAG)
			{
				String tagName2 = parser.getName();
				if(tagName2.equalsIgnoreCase("StrokeColor")) {
					int numHex;
					try {
						// A value that fails to parse ends the read and returns whatever was
						// gathered so far, which may be null. The rest of Style is skipped, so the
						// parser stops on its end tag as after a full read.
						numHex = Color.parseColor(XmlReader.readText(parser, tagName2));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setCols(numHex);
				}
				else if(tagName2.equalsIgnoreCase("StrokeWidth")) {
					float scale;
					try {
						scale = Float.parseFloat(XmlReader.readText(parser, tagName2));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setScale(scale);
				}
				else if(tagName2.equalsIgnoreCase("FillColor"))
				{
					int numHex;
					try {
						numHex = Color.parseColor(XmlReader.readText(parser, tagName2));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setRows(numHex);
				}
				else {
					XmlReader.skip(parser);
				}
			}
		}
		return result;
	}

	/** Skips what is left of Style after the current child; the parser stops on the end tag of Style. */
	private static void skipRest(XmlPullParser parser) throws IOException, XmlPullParserException {
		int type;
		while((type = parser.next()) != XmlPullParser.END_TAG && type != XmlPullParser.END_DOCUMENT) {
			if(type == XmlPullParser.START_TAG) {
				XmlReader.skip(parser);
			}
		}
	}

}
