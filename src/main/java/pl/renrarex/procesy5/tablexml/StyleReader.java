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
			int type = parser.next();
			if(type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if(parser.getEventType() == XmlPullParser.START_TAG)
			{
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("StrokeColor")) {
					int color;
					try {
						// A value that fails to parse ends the read and returns whatever was
						// gathered so far, which may be null. The rest of Style is skipped, so the
						// parser stops on its end tag as after a full read.
						color = Color.parseColor(XmlReader.readText(parser, tagName));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setCols(color);
				}
				else if(tagName.equalsIgnoreCase("StrokeWidth")) {
					float scale;
					try {
						scale = Float.parseFloat(XmlReader.readText(parser, tagName));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setScale(scale);
				}
				else if(tagName.equalsIgnoreCase("FillColor"))
				{
					int color;
					try {
						color = Color.parseColor(XmlReader.readText(parser, tagName));
					} catch(Exception e) {
						skipRest(parser);
						return result;
					}
					if(result == null) {
						result = new GridSettings();
					}
					result.setRows(color);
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
