/*
 * Reads a Sort element into a TableSort of column names and ascending flags, or returns null when
 * no SortBy has a non-empty name.
 */
package pl.renrarex.procesy5.tablexml;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.ui.XmlReader;

public final class SortReader {

	public static TableSort readSort(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Sort");
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<Boolean> ascending = new ArrayList<Boolean>();
		while(true) {
			int type = parser.next();
			if(type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("SortBy")) {
					// Attributes are only available on the start tag, so asc is read first.
					String asc = parser.getAttributeValue(null, "asc");
					String column = XmlReader.readText(parser, tagName).trim();
					// A blank column is dropped with its flag so both lists stay aligned; only
					// asc="1" means ascending. Example: SortBy asc="1" name, a blank SortBy and
					// SortBy asc="0" date give {name, date} with {true, false}.
					if(!TextUtils.isEmpty(column)) {
						columns.add(column);
						ascending.add(!TextUtils.isEmpty(asc) && asc.equals("1"));
					}
				}
				else {
					XmlReader.skip(parser);
				}
			}
		}
		TableSort result = null;
		int size = columns.size();
		if(size > 0) {
			String[] colsArr = new String[size];
			boolean[] ascArr = new boolean[size];
			// The Boolean list is unboxed by hand since toArray cannot fill a boolean[].
			for(int i = -1; ++i < size;) {
				ascArr[i] = ascending.get(i);
			}
			result = new TableSort(columns.toArray(colsArr), ascArr);
		}
		return result;
	}

}
