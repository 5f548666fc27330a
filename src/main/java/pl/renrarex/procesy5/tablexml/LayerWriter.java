/*
 * Serializes a layer tree into the XML that LayerReader parses, appending to the caller's builder.
 * writeLayers emits one Layer element per node, choosing the type attribute from the node's class
 * and recursing into group children; collapsed state comes from the row-state map rather than from
 * the nodes. Only Layer elements are appended, so the enclosing Layers element is left to the
 * caller. Text is escaped before writing, and several optional elements are left out when their
 * value matches what the reader assumes in their absence.
 */
package pl.renrarex.procesy5.tablexml;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.renrarex.procesy5.LayerListAdapter.RowState;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerGroup;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.model.SortMap;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.wfs.FilterXml;

public final class LayerWriter {

	//writes layers to XML
	public static void writeLayers(StringBuilder xml, ArrayList<LayerNode> layers, HashMap<LayerNode, RowState> collapsedMap) {
		for(LayerNode lyr : layers) {
			// Any node that is neither a group nor a table layer is written as wms.
			final String type = lyr instanceof LayerGroup ? "group" : lyr instanceof TimelineModel ? "wfs" : "wms";
			xml.append("<Layer type=\"").append(type).append("\"");
			if(lyr instanceof LayerGroup) {
				// A group missing from the map is written as expanded.
				RowState state = collapsedMap.get(lyr);
				if(state != null && state.collapsed) {
					xml.append(" collapsed=\"1\"");
				}
			}
			else {
				if(lyr instanceof TimelineModel) {
					//write user
					String user = lyr.getSubtitle();
					xml.append(" user=\"").append(user == null ? null : escape(user)).append("\"");
				}
				//write url here
				xml.append(" url=\"").append(escape(lyr.getDescription())).append("\"");
			}
			if(!lyr.visible) {
				xml.append(" visible=\"0\"");
			}
			xml.append(">");
			// FullName, Name and Title come from getLabel, getName and getTitle, which LayerReader
			// feeds back through setDescription, setSubtitle and setTitle.
			xml.append("<FullName>").append(escape(lyr.getLabel())).append("</FullName>");
			xml.append("<Name>").append(escape(lyr.getName())).append("</Name>");
			xml.append("<Title>").append(escape(lyr.getTitle())).append("</Title>");
			if(lyr instanceof LayerGroup) {
				LayerGroup grp = (LayerGroup)lyr;
				if(grp.bounds != null) {
					writeBbox(xml, grp.bounds);
				}
				writeLayers(xml, grp.children, collapsedMap);
			}
			else if(lyr instanceof TimelineModel) {
				TimelineModel tm = (TimelineModel)lyr;
				//write comment
				String comment = tm.comment;
				if(!TextUtils.isEmpty(comment)) {
					xml.append("<Comment>").append(escape(comment)).append("</Comment>");
				}
				//write row count
				xml.append("<RowCount>").append(tm.listRowCount).append("</RowCount>");
				//write cluster flag
				if(tm.enabled) {
					// Only an enabled flag is written, so the attribute is always 1; the reader
					// leaves the flag alone when Cluster is absent.
					xml.append("<Cluster enabled=\"").append(tm.enabled ? 1 : 0)
							.append("\"/>");
				}
				//write style
				GridSettings style = tm.getStyle();
				xml.append("<Style");
				String layerName = null;
				if(!TextUtils.isEmpty(layerName)) {
					xml.append(" layerName=\"").append(escape(layerName)).append("\"");
				}
				xml.append(">");
				// Colors are written as eight hex ARGB digits, e.g. opaque red 0xFFFF0000 becomes
				// "#ffff0000" and transparent green 0x0000FF00 "#0000ff00", which Color.parseColor in
				// StyleReader reads back.
				xml.append("<StrokeColor>#").append(String.format("%08x", style.cols)).append("</StrokeColor>");
				// The width uses Java's default float formatting, which Float.parseFloat in
				// StyleReader reads back.
				xml.append("<StrokeWidth>").append(style.scale).append("</StrokeWidth>");
				xml.append("<FillColor>#").append(String.format("%08x", style.rows)).append("</FillColor>");
				xml.append("</Style>");
				//write filter
				FilterGroup ctrl = tm.filterGroup;
				if(ctrl != null) {
					xml.append("<Filter>");
					//Add filter in XML only when there is one operator between each pair of terms
					ArrayList<FilterTerm> conds = ctrl.terms;
					ArrayList<FilterGroup.LogicalOperator> ops = ctrl.operators;
					int size = conds.size(), opc = ops.size();
					// Example: three terms with two operators are written; three terms with three
					// operators leave an empty Filter element, which the reader turns into no
					// filter group.
					if(size > 0 && opc == size - 1) {
						String filter = FilterXml.buildFilterXml(conds, ops);
						xml.append(filter);
					}
					xml.append("</Filter>");
				}
				//write bbox
				if(tm.bounds != null)
				{
					writeBbox(xml, tm.bounds);
				}
				//write sort order
				TableSort ts = tm.sort;
				if(ts != null) {
					String[] names = ts.columns;
					if(names != null) {
						boolean[] order = ts.ascending;
						int size = names.length;
						// The sort is written unless it is a single column whose name contains id
						// in any case, such as ID or gid, with a null or descending order: {"id"}
						// with {false} is skipped, while {"id"} with {true} and {"name"} with
						// {false} are written.
						if(size > 0) 
						{
							//skip the default sort by "id"
							if(size != 1 || !org.apache.commons.lang3.StringUtils.containsIgnoreCase(names[0], "id") || order != null && order[0]) {
								//Add sort order in XML
								xml.append("<Sort");
								String sortLayerName = null;
								if(!TextUtils.isEmpty(sortLayerName)) {
									xml.append(" layerName=\"").append(escape(sortLayerName)).append("\"");
								}
								xml.append(">");
								for(int i = -1; ++i < size;) {
									xml.append("<SortBy");
									// A null order array writes every column as descending, and
									// SortReader reads only 1 as ascending.
									xml.append(" asc=\"").append((order != null && order[i]) ? "1" : "0").append("\"");
									xml.append(">");
									xml.append(escape(names[i]));
									xml.append("</SortBy>");
								}
								xml.append("</Sort>");
							}
						}
					}
				}
				//write columns
				TableStruct tb = tm.columns;
				if(tb != null) {
					HashMap<String, SortMap.SortEntry> entries = SortMap.fromStruct(tb).entries;
					if(entries != null && entries.size() > 0) {
						//Add table map ordering in XML
						xml.append("<Table");
						String tableName = null;
						if(!TextUtils.isEmpty(tableName)) {
							xml.append(" name=\"").append(escape(tableName)).append("\"");
						}
						xml.append(">");
						xml.append("<Columns>");
						// Columns follow HashMap iteration order, so each one carries its position
						// in the order attribute.
						for(Map.Entry<String, SortMap.SortEntry> col : entries.entrySet()) {
							String key = col.getKey();
							SortMap.SortEntry order = col.getValue();
							xml.append("<Column name=\"").append(escape(key)).append("\"");
							xml.append(" order=\"").append(order.index).append("\"");
							// The entry's ascending flag is stored as the display attribute,
							// written only when false.
							if(!order.ascending) {
								xml.append(" display=\"0\"");
							}
							xml.append("/>");
						}
						xml.append("</Columns>");
						xml.append("</Table>");
					}
				}
			}
			else if(lyr instanceof WmsLayer) {
				WmsLayer wms = (WmsLayer)lyr;
				// Writes the preferred name that LayerReader stores back in selectedSrsName.
				String crs = wms.selectedSrsName;
				if(!TextUtils.isEmpty(crs)) {
					xml.append("<CRS>").append(escape(crs)).append("</CRS>");
				}
			}
			xml.append("</Layer>");
		}
	}

	/**
	 * Html.escapeHtml writes a run of spaces with &nbsp;, which XML does not define and LayerReader
	 * cannot read, so those are written back as spaces.
	 */
	private static String escape(String text) {
		return Html.escapeHtml(text).replace("&nbsp;", " ");
	}

	/**
	 * Writes nothing unless there are exactly four coordinates, the count readBbox requires.
	 */
	public static void writeBbox(StringBuilder xml, Bounds bounds) {
		double[] coords = bounds.coords;
		if(coords != null && coords.length == 4) {
			xml.append("<BBOX>").append(bounds.toArgs()).append("</BBOX>");
		}
	}

}
