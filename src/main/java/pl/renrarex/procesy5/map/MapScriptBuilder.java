/*
 * Produces JavaScript source text that calls functions under p5.EditorApp. Some methods return one
 * complete statement, while others append to a caller's StringBuilder so several calls can be
 * batched into one script. Text values placed inside single-quoted JS literals go through escapeJs
 * first. ScriptWriter lets a caller write a body that the IIFE helpers wrap in an immediately
 * invoked function. appendFeatureCollection writes a GeoJSON-shaped FeatureCollection variable
 * whose coordinates are wrapped in OpenLayers ol.proj calls that convert them to EPSG:3857.
 */
package pl.renrarex.procesy5.map;

import android.graphics.Color;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import pl.renrarex.procesy5.geo.Envelope;
import pl.renrarex.procesy5.settings.AssetReader;
import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * Buduje polecenia JavaScript dla edytora mapy, w tym kolekcje obiektów
 * w formacie GeoJSON.
 */
public final class MapScriptBuilder {

	/**
	 * Zwraca łańcuch reprezentujący polecenie ustawienia
	 * aktualnego centrum i zoomu mapy.
	 *
	 * @param zoom	poziom zbliżenia
	 * @param x		wsp. x środka mapy
	 * @param y		wsp. y środka mapy
	 *
	 * @return	łańcuch zawierający polecenie
	 */
	public static String mapViewCall(final float zoom,
										final double x, final double y) {
		// Float and double concatenation uses Java's locale-independent toString, so zoom 12, x
		// 21.5 and y 52 give p5.EditorApp.setMapView(12.0,21.5,52.0);.
		final boolean dotDecimal = "0.1".contains(".");
		return "p5.EditorApp.setMapView(" +
				(dotDecimal ? zoom : ParseUtils.formatDouble(zoom)) + ',' +
				(dotDecimal ? x : ParseUtils.formatDouble(x)) + ',' +
				(dotDecimal ? y : ParseUtils.formatDouble(y)) + ");";
	}

	/**
	 * Zwraca polecenie ustawienia tolerancji trafienia.
	 *
	 * @param tolerance	tolerancja w pikselach
	 *
	 * @return łańcuch zawierający polecenie
	 */
	public static String hitToleranceCall(final int tolerance) {
		return "p5.EditorApp.select.setHitTolerance(" + tolerance + ");";
	}

	/**
	 * Zwraca wywołanie ładowania skryptów warstw.
	 *
	 * @param allNames	unikalne nazwy plików
	 */
	public static String loadScriptsCall(final HashSet<String> allNames) {
		final StringBuilder buff = new StringBuilder(4096);
		buff.append("(function(){var files = [");

		int i = 0;
		final int slen = allNames.size();
		// HashSet iteration order is unspecified, so the names need not appear in insertion order;
		// a comma follows every name but the last, and an empty set gives var files = [];.
		for (final String theName : allNames) {
			buff.append("'")
				.append(escapeJs(theName))
				.append("'");
			if (++i < slen) {
				buff.append(",");
			}
		}
		buff.append("];");

		// The asset's lines go between the files array and the closing call, all inside one
		// function, so the asset text can see files and the final call can use what the asset
		// declares.
		AssetReader.readAssetLines("loadscripts.js", buff);

		buff.append("load(files,function(files){Android.scriptsLoaded(files);});})();");
		return buff.toString();
	}

	public static interface ScriptWriter {
		public void writeTo(final StringBuilder jscript);
	}

	/**
	 * Zamienia wartość na treść literału łańcuchowego JS.
	 */
	private static String escapeJs(final Object value) {
		// String.valueOf turns null into the text null rather than throwing.
		final String str = String.valueOf(value);
		final StringBuilder out = new StringBuilder(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
				break;
			}
		}
		return out.toString();
	}

	/**
	 * Zapisuje skrypt wewnątrz IIFE, która na końcu zwraca podane wyrażenie.
	 *
	 * @param builder		bufor skryptu
	 * @param returnExpr	zwracane wyrażenie
	 */
	public static void appendIifeWithReturn(final StringBuilder builder, final String returnExpr, final ScriptWriter writer) {
		// The writer's output is followed directly by return, so it must end its last statement
		// with a semicolon.
		builder.append("(function(){");
		writer.writeTo(builder);
		builder.append("return ").append(returnExpr).append(";})();");
	}

	/**
	 * Zapisuje wyrażenie wewnątrz IIFE zwracającej jego wartość.
	 *
	 * @param builder	bufor skryptu
	 */
	public static void appendReturnExpression(final StringBuilder builder, final ScriptWriter writer) {
		// The writer must write one expression with no trailing semicolon; for a+b the text is
		// (function(){return a+b})();.
		builder.append("(function(){return ");
		writer.writeTo(builder);
		builder.append("})();");
	}

	/**
	 * Zapisuje skrypt wewnątrz IIFE.
	 *
	 * @param builder	bufor skryptu
	 */
	public static void appendIifeBody(final StringBuilder builder, final ScriptWriter writer) {
		builder.append("(function(){");
		writer.writeTo(builder);
		builder.append("})();");
	}

	// Ustawienia

	public static String bitmapTypeCall(final boolean type) {
		return "p5.EditorApp.layers.setUseBitmapType(" + (type ? "true" : "false") + ");";
	}

	public static String defaultClusterDistCall(final int pixels) {
		return "p5.EditorApp.layers.setDefaultClusterDist(" + pixels + ");";
	}

	public static String clusterZoomThresholdCall(final int threshold) {
		return "p5.EditorApp.layers.setClusterZoomThreshold(" + threshold + ");";
	}

	public static String defaultClusterFontSizeCall(final int size) {
		return "p5.EditorApp.layers.setDefaultClusterFontSize(" + size + ");";
	}

	// Wywołania do warstw

	public static void appendGroupLayer(final StringBuilder builder, final int layer_id, final boolean visible,
											final int order, final int parent_id) {
		builder.append("p5.EditorApp.layers.addGroupLayer(")
				.append(layer_id).append(',').append(visible ? "true" : "false").append(',').append(order);
		// A negative parent_id leaves the argument out, so id 5, visible, order 2, parent -1 gives
		// p5.EditorApp.layers.addGroupLayer(5,true,2);.
		if (parent_id >= 0) {
			builder.append(',').append(parent_id);
		}
		builder.append(");");
	}

	public static void appendWmsLayer(final StringBuilder builder, final String url, final int layer_id,
											final String tbname, final String format,
											final double ncextent_minx, final double ncextent_miny,
											final double ncextent_maxx, final double ncextent_maxy,
											final Envelope maxExtent, final boolean visible, final int order, final int parent_id) {
		builder.append("p5.EditorApp.layers.addWMSLayer('")
				.append(escapeJs(url)).append("',").append(layer_id).append(",'")
				.append(escapeJs(tbname)).append("','")
				.append(escapeJs(format)).append("',[")
				.append(ncextent_minx).append(',').append(ncextent_miny).append(',')
				.append(ncextent_maxx).append(',').append(ncextent_maxy).append("],[")
				.append(maxExtent == null ? 0.0 : maxExtent.minX).append(',').append(maxExtent == null ? 0.0 : maxExtent.minY).append(',')
				.append(maxExtent == null ? 0.0 : maxExtent.maxX).append(',').append(maxExtent == null ? 0.0 : maxExtent.maxY).append("],")
				.append(visible ? "true" : "false").append(',').append(order);
		if (parent_id >= 0) {
			builder.append(',').append(parent_id);
		}
		builder.append(");");
	}

	public static void appendVectorLayer(final StringBuilder builder, final String fnc_usrdata, final int layer_id,
												final boolean visible,
												final int minzoom, final int maxzoom,
												final int fillClr, final int strokeClr, final int strokeSz,
												final boolean isTimeLayer) {
		builder.append("p5.EditorApp.layers.addVectorLayer(")
				.append(layer_id).append(',').append(fnc_usrdata).append(',')
				.append("{")
				.append("color_fill:").append(colorArrayLiteral(fillClr)).append(',')
				.append("color_stroke:").append(colorArrayLiteral(strokeClr)).append(',')
				.append("stroke:").append(strokeSz).append("},")
				.append(visible ? "true" : "false").append(',')
				.append(minzoom).append(',')
				.append(maxzoom >= 0 ? maxzoom : "undefined");
		// The time-layer flag is added as a trailing true only when set; otherwise the argument
		// list ends after maxzoom.
		if (isTimeLayer) {
			builder.append(',').append("true");
		}
		builder.append(");");
	}

	/**
	 * Zamienia kolor ARGB na tablicę JS [r,g,b,alfa].
	 */
	public static String colorArrayLiteral(final int aRGB) {
		// Each channel is masked before the shift, so the alpha bits never reach red; 0x80FF8000
		// gives red 255, green 128, blue 0 and alpha 128/255, about 0.502.
		return new StringBuilder(24)
				.append('[')
				.append((0x00FF0000 & aRGB) >> 16)
				.append(',')
				.append((0x0000FF00 & aRGB) >> 8)
				.append(',')
				.append(0x000000FF & aRGB)
				.append(',')
				.append((float) Color.alpha(aRGB) / 0xFF) // [0-1]
				.append(']')
				.toString();
	}

	// Wywołania do obiektów

	public static void appendFeatureCollection(final StringBuilder builder, final Set<String> srsSet,
													final int layer_id, final String varName,
													final Collection<Feature> objects) {
		final String GEOJSON_TYPE_POINT      = "Point";
		final String GEOJSON_TYPE_LINESTRING = "LineString";
		final String GEOJSON_TYPE_POLYGON    = "Polygon";

		builder.append("var ").append(varName).append(" = {")
				.append("type: 'FeatureCollection',")
				.append("features: [");

		// A null collection yields an empty features array.
		if (objects != null) {
			String geomType = "";
			String typeStart = "";
			String typeEnd = "";

			final int olen = objects.size();
			int i = 0;
			for (final Feature feature : objects) {
				// Only the exact code EPSG:4326 counts as longitude and latitude; any other code
				// is added to srsSet when one is given.
				final boolean isWgs84srs = feature.srs.equals("EPSG:4326");
				if (!isWgs84srs && srsSet != null) {
					srsSet.add(feature.srs);
				}

				final int gmlType;
				// gml_type is 1 for points, 2 for lines, 3 for areas and 0 for any other geometry
				// type.
				switch (feature.geometryType) {
				case POINT:
					gmlType = 1;
					break;
				case LINE:
					gmlType = 2;
					break;
				case AREA:
					gmlType = 3;
					break;
				default:
					gmlType = 0;
					break;
				}

				builder.append("{type: 'Feature',")
						.append("id:\'").append(escapeJs(feature.id)).append("\',")
						.append("properties:{")
						.append("layer_id: ").append(layer_id).append(",")
						.append("gml_type:").append(gmlType).append(",")
						.append("table:\'").append(escapeJs(feature.table)).append("\',")
						.append("column:\'").append(escapeJs(feature.column)).append("\',")
						.append("key:\'").append(escapeJs(feature.key)).append("\',")
						.append("srs:\'").append(escapeJs(feature.srs)).append("\'")  // cudzysłowy
						.append("},")
				.append("geometry:{type: '");

				// The nesting follows GeoJSON: a Point takes one position, a LineString a list of
				// positions, and a Polygon here a single ring inside two brackets.
				switch (feature.geometryType) {
				case POINT:
					typeStart = "";
					typeEnd   = "";
					geomType  = GEOJSON_TYPE_POINT;
					break;
				case LINE:
					typeStart = "[";
					typeEnd   = "]";
					geomType  = GEOJSON_TYPE_LINESTRING;
					break;
				case AREA:
					typeStart = "[[";
					typeEnd   = "]]";
					geomType  = GEOJSON_TYPE_POLYGON;
					break;
				default:
					break;
				}

				builder.append(geomType).append("',").append("coordinates:").append(typeStart);

				// Coordinates are a flat x, y, x, y array read in pairs (j-1, j); an odd last
				// value has no partner and is not written.
				final double[] coordinates = feature.coordinates;
				boolean isLocaleBefore = false;
				final int clen = coordinates.length;

				// Sprawdzanie separatora części dziesiętnej dla liczb
				if (1 < clen) {
					// The check is made once per feature from the second value and then applied to
					// every pair.
					isLocaleBefore = String.valueOf(coordinates[1]).indexOf(',') >= 0;
				}
				for (int j = 1; j < clen; j += 2) {
					// Each pair becomes a projection call: in EPSG:4326, {20, 50} gives
					// ol.proj.fromLonLat([20.0,50.0]); in any other code it gives
					// ol.proj.transform([20.0,50.0],'<srs>','EPSG:3857').
					builder.append(isWgs84srs ? "ol.proj.fromLonLat(" : "ol.proj.transform(")
							.append("[")
							.append(isLocaleBefore ? String.valueOf(coordinates[j - 1])	.replace(',', '.') : coordinates[j - 1]).append(',')
							.append(isLocaleBefore ? String.valueOf(coordinates[j])		.replace(',', '.') : coordinates[j]).append("]");
					if (!isWgs84srs) {
						builder.append(",")
								.append("'").append(escapeJs(feature.srs)).append("'")
								.append(",")
								.append("'EPSG:3857'");
					}
					builder.append(")");

					if ((j + 2) < clen) {
						builder.append(',');
					}
				}

				// typeEnd closes the coordinate nesting, then one brace closes geometry and one
				// closes the feature.
				builder.append(typeEnd)
						.append('}')
				.append('}');

				if (++i < olen) {
					builder.append(',');
				}
			}
		}

		builder.append("]};");
	}
}
