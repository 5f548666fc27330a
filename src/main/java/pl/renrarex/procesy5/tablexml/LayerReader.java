/*
 * Parses a saved layer list from XML into layer nodes. read looks for the first Layers element,
 * hands each Layer child to readLayer and each BBOX child to readBbox, and returns the top-level
 * nodes with the collapsed groups, the column maps of table layers and the overall bounds.
 * readLayer builds a group, table or map-service node from the type attribute and recurses for
 * nested Layer elements, adding children straight into their parent group. The loops stop at the
 * first end tag they see, which is their own element's end tag only because every child is read or
 * skipped in full first.
 */
package pl.renrarex.procesy5.tablexml;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.ui.XmlReader;
import pl.renrarex.procesy5.wfs.FilterXml;

public final class LayerReader {

	public final static class LayerReadResult {

		public ArrayList<LayerNode> layers;
		public ArrayList<LayerGroup> groups;
		public HashMap<TimelineModel, SortMap> tables;
		public Bounds bbox;

		LayerReadResult(ArrayList<LayerNode> layers,
			ArrayList<LayerGroup> groups,
			HashMap<TimelineModel, SortMap> tables,
			Bounds bbox)
		{
			this.layers = layers;
			this.groups = groups;
			this.tables = tables;
			this.bbox = bbox;
		}

	}

	/**
	 * Returns null when there is no Layers element, when none of its Layer children yields a node,
	 * or when any exception is thrown while parsing.
	 */
	public static LayerReadResult read(InputStream content) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			// With namespace processing off, element names keep their prefix, which is why the
			// filter is matched by the literal name ogc:Filter.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(content, null);
			while(true) {
				int type = parser.next();
				if(type == XmlPullParser.END_DOCUMENT) {
					break;
				}
				// Only the first Layers element is read; the method returns from inside this
				// branch.
				if(type == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Layers")) {
					//read layers
					ArrayList<LayerNode> layers = new ArrayList<LayerNode>(32);
					ArrayList<LayerGroup> collGroups = new ArrayList<>();
					HashMap<TimelineModel, SortMap> tables
							= new HashMap<>();
					double[] bbox = null;
					while(true) {
						type = parser.next();
						if(type == XmlPullParser.END_TAG || type == XmlPullParser.END_DOCUMENT) {
							break;
						}
						if(parser.getEventType() == XmlPullParser.START_TAG) {
							String tagName = parser.getName();
							if(tagName.equalsIgnoreCase("Layer")) {
								readLayer(parser, layers, null, collGroups, tables);
							}
							else if(tagName.equalsIgnoreCase("BBOX")) {
								bbox = readBbox(parser);
							}
							else {
								XmlReader.skip(parser);
							}
						}
					}
					return (layers.size() == 0 ? null : new LayerReadResult(layers,
						collGroups, tables, bbox == null ? null : new Bounds(bbox)));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Adds the built node to group when one is given, else to layers; at each call site exactly
	 * one of the two is non-null.
	 */
	private static void readLayer(XmlPullParser parser, ArrayList<LayerNode> layers, LayerGroup group, ArrayList<LayerGroup> colls, HashMap<TimelineModel, SortMap> tables)
		throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, "Layer");
		//read attributes
		String user = parser.getAttributeValue(null, "user");
		if(user == null) {
			user = "";
		}
		String url = parser.getAttributeValue(null, "url");
		if(url == null) {
			url = "";
		}
		String attr = parser.getAttributeValue(null, "collapsed");
		// collapsed is set only by the exact value 1 and visible is cleared only by the exact
		// value 0, matching what LayerWriter writes; absent attributes give an expanded, visible
		// node.
		boolean collapsed = !TextUtils.isEmpty(attr) && attr.equals("1");
		attr = parser.getAttributeValue(null, "visible");
		boolean visible = TextUtils.isEmpty(attr) || !attr.equals("0");
		//create layer by type
		LayerNode lyr = null;
		LayerGroup groupLyr = null;
		String type = parser.getAttributeValue(null, "type");
		if("group".equalsIgnoreCase(type)) {
			lyr = groupLyr = new LayerGroup(LayerNode.nextId(), null, Icons.attachIcon);
		}
		else if("wfs".equalsIgnoreCase(type)) {
			lyr = new TimelineModel(LayerNode.nextId(),
					null, null, null, null,
					null, null, AppSettings.listRowCount);
			//set user name
			((TimelineModel)lyr).setUser(user);
			((TimelineModel)lyr).name = url;
		}
		else if("wms".equalsIgnoreCase(type)) {
			lyr = new WmsLayer(LayerNode.nextId(), null, Icons.terrainIcon);
			((WmsLayer)lyr).url = url;
		}
		else {
			// An unknown or missing type skips the whole element, children included, and adds
			// nothing.
			XmlReader.skip(parser);
			return;
		}
		//parse xml
		SortMap map = null;
		// These collect child values as they appear and are applied only after the end tag; a
		// later duplicate element replaces an earlier one unless its text is empty.
		String fullName = null, title = null, name = null, comment = null;
		FilterGroup ctrl = null;
		double[] bbox = null;
		GridSettings style = null;
		TableSort ordering = null;
		while(true) {
			int event = parser.next();
			if(event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				if(tagName.equalsIgnoreCase("FullName")) {
					String text = XmlReader.readText(parser, tagName).trim();
					if(!TextUtils.isEmpty(text)) {
						fullName = text;
					}
				}
				else if(tagName.equalsIgnoreCase("Name")) {
					String text = XmlReader.readText(parser, tagName).trim();
					if(!TextUtils.isEmpty(text)) {
						name = text;
					}
				}
				else if(tagName.equalsIgnoreCase("Title")) {
					String text = XmlReader.readText(parser, tagName).trim();
					if(!TextUtils.isEmpty(text)) {
						title = text;
					}
				}
				else if(tagName.equalsIgnoreCase("Comment")) {
					String text = XmlReader.readText(parser, tagName).trim();
					if(!TextUtils.isEmpty(text)) {
						comment = text;
					}
				}
				else if(tagName.equalsIgnoreCase("Layer")) {
					// A nested Layer inside a table or map-service element turns this node into a
					// new group and discards the node built so far; the group takes the Name only
					// if Name came before the nested Layer.
					if(groupLyr == null) {
						lyr = groupLyr = new LayerGroup(LayerNode.nextId(), name, Icons.attachIcon);
					}
					// Children go straight into groupLyr, with layers passed as null, and each is
					// dropped on its own if it lacks a full name; a group dropped that way takes
					// its already added children with it.
					readLayer(parser, null, groupLyr, colls, tables);
				}
				else if(tagName.equalsIgnoreCase("Style")) {
					style = StyleReader.readStyle(parser);
				}
				else if(tagName.equalsIgnoreCase("Filter")) {
					parser.require(XmlPullParser.START_TAG, null, "Filter");
					ArrayList<FilterTerm> filters = null;
					ArrayList<FilterGroup.LogicalOperator> ops = null;
					while(true) {
						int filterEvent = parser.next();
						if(filterEvent == XmlPullParser.END_TAG || filterEvent == XmlPullParser.END_DOCUMENT) {
							break;
						}
						if(parser.getEventType() == XmlPullParser.START_TAG) {
							String filterTagName = parser.getName();
							if(filterTagName.equalsIgnoreCase("ogc:Filter")) {
								//read filter
								parser.require(XmlPullParser.START_TAG, null, "ogc:Filter");
								ArrayList<FilterTerm> parsedFilters = new ArrayList<FilterTerm>();
								ArrayList<FilterGroup.LogicalOperator> parsedOperators = new ArrayList<FilterGroup.LogicalOperator>();
								// FilterXml.parseFilter works on these shared static lists, so
								// they are set just before the call and cleared after it, with the
								// results kept through the local references.
								FilterXml.filters = parsedFilters;
								FilterXml.operators = parsedOperators;
								FilterXml.parseFilter(parser);
								FilterXml.filters = null;
								FilterXml.operators = null;
								FilterXml.ParsedFilter parsed = new FilterXml.ParsedFilter(parsedFilters, parsedOperators);
								filters = parsed.conditions;
								ops = parsed.connectives;
							}
							else {
								XmlReader.skip(parser);
							}
						}
					}
					// A Filter with no ogc:Filter child gives no filter group. With several, the
					// last one wins.
					ctrl = filters == null ? null : new FilterGroup(filters, ops);
				}
				else if(tagName.equalsIgnoreCase("BBOX")) {
					bbox = readBbox(parser);
				}
				else if(tagName.equalsIgnoreCase("Sort")) {
					//read sort order
					ordering = SortReader.readSort(parser);
				}
				else if(tagName.equalsIgnoreCase("Table")) {
					//read table columns
					HashMap<String, SortMap.SortEntry> sorter = TableColumnsParser.parseColumns(parser);
					if(sorter != null) {
						map = new SortMap(sorter);
					}
				}
				else if(tagName.equalsIgnoreCase("RowCount")) {
					if(lyr instanceof TimelineModel) {
						String rowCount = XmlReader.readText(parser, tagName);
						((TimelineModel)lyr).listRowCount = ParseUtils.parseIntOrDefault(rowCount, AppSettings.listRowCount);
					}
					else {
						// nextTag moves to the end tag and requires the element to hold only
						// whitespace, else it throws and the whole read returns null; LayerWriter
						// writes RowCount only for table layers.
						parser.nextTag();
					}
				}
				else if(tagName.equalsIgnoreCase("Cluster")) {
					if(lyr instanceof TimelineModel) {
						// An absent enabled attribute leaves the flag as it was.
						String enabled = parser.getAttributeValue(null, "enabled");
						if(enabled != null) {
							((TimelineModel)lyr).enabled = ParseUtils.parseIntOrDefault(enabled, 0) != 0;
						}
					}
					// Cluster is written as an empty element, so nextTag lands on its end tag.
					parser.nextTag();
				}
				else if(tagName.equalsIgnoreCase("CRS")) {
					if(lyr instanceof WmsLayer) {
						String crs = XmlReader.readText(parser, tagName).trim();
						// The CRS is only stored as a preferred name here; applyLayerData tries
						// that name first when choosing from the layer's bounding boxes.
						if(!TextUtils.isEmpty(crs)) {
							((WmsLayer)lyr).selectedSrsName = crs;
						}
					}
					else {
						parser.nextTag();
					}
				}
				else {
					XmlReader.skip(parser);
				}
			}
		}
		//apply parsed values, layers without a full name are dropped
		if(!TextUtils.isEmpty(fullName)) {
			// For a map-service node setDescription and setSubtitle both write its title, so the
			// Name value, or FullName when Name is empty, is what remains; setTitle gets null when
			// Title and Name are both empty.
			lyr.setDescription(fullName);
			lyr.setSubtitle(!TextUtils.isEmpty(name) ? name : fullName);
			lyr.setTitle(!TextUtils.isEmpty(title) ? title : name);
			lyr.visible = visible;
			lyr.expanded = !collapsed;
			if(lyr instanceof TimelineModel) {
				TimelineModel tm = ((TimelineModel)lyr);
				if(!TextUtils.isEmpty(comment)) {
					tm.setComment(comment);
				}
				if(map != null) {
					tables.put(tm, map);
				}
				if(style != null) {
					tm.applyStyle(style);
				}
				if(ctrl != null) {
					tm.setFilterGroup(ctrl);
				}
				if(bbox != null) {
					tm.setBounds(new Bounds(bbox));
				}
				if(ordering != null) {
					tm.setSort(ordering);
				}
			}
			else if(lyr instanceof LayerGroup && bbox != null) {
				((LayerGroup)lyr).bounds = new Bounds(bbox);
			}
			//parent
			if(group != null) {
				group.insertChild(group.children.size(), lyr);
			}
			else {
				layers.add(lyr);
			}
			//collapsed group
			if(collapsed && groupLyr != null) {
				// Nested collapsed groups are recorded too, a child before its parent since the
				// recursion finishes first.
				colls.add(groupLyr);
			}
		}
	}

	/**
	 * Accepts exactly four comma-separated numbers, e.g. "14.1,49.0,24.2,54.9" gives {14.1, 49.0,
	 * 24.2, 54.9}; three values, an empty text or a non-number gives null, while
	 * Double.parseDouble tolerates spaces around each value.
	 */
	private static double[] readBbox(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "BBOX");
		String coordsText = XmlReader.readText(parser, "BBOX");
		String[] args;
		if(!TextUtils.isEmpty(coordsText) && (args = coordsText.split(",")).length == 4)
		{
			try {
				return new double[] {
						Double.parseDouble(args[0]),
						Double.parseDouble(args[1]),
						Double.parseDouble(args[2]),
						Double.parseDouble(args[3])
				};
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
