package pl.renrarex.procesy5.map;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the GML markup of a spatial cell, as FeatureCollectionParser copies it (for example
 * {@code <gml:Polygon srsName="EPSG:2180"><gml:outerBoundaryIs>...}), into a Feature. Point,
 * LineString/Curve and Polygon/Surface (its outer ring) are read; of a multi geometry its first
 * member. Coordinates come from gml:coordinates (GML 2), gml:posList or gml:pos (GML 3). Text
 * without markup is read as one coordinate pair, a point.
 */
public final class GmlFeatureReader {
    private static final Pattern GEOMETRY =
            Pattern.compile("<(?:\\w+:)?(Point|LineString|Curve|Polygon|Surface)[\\s/>]");
    private static final Pattern SRS = Pattern.compile("srsName\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern COORDS =
            Pattern.compile("<(?:\\w+:)?(coordinates|posList|pos)\\b([^>]*)>([^<]*)</");
    private static final Pattern DIMENSION = Pattern.compile("srsDimension\\s*=\\s*\"(\\d+)\"");
    private static final Pattern EPSG = Pattern.compile("(?i)epsg.*?(\\d+)$");
    private static final Pattern POS_GAP = Pattern.compile("(?:\\w+:)?pos>\\s*");

    /**
     * Returns null when the value holds no readable geometry. The style arguments are not kept:
     * the map styles whole layers.
     */
    public static Feature create(final String key, final String value, final String title, final String rowId,
                                 final String columnText, final int fillColor, final int strokeColor,
                                 final int strokeWidth) {
        if (value == null || value.trim().isEmpty()) return null;
        final Feature.GeometryType type;
        final Matcher geom = GEOMETRY.matcher(value);
        final ArrayList<Double> values = new ArrayList<>();
        String srs = null;
        try {
            if (geom.find()) {
                final String name = geom.group(1);
                type = name.equals("Point") ? Feature.GeometryType.POINT
                        : name.equals("Polygon") || name.equals("Surface") ? Feature.GeometryType.AREA
                        : Feature.GeometryType.LINE;
                final Matcher srsMatch = SRS.matcher(value);
                if (srsMatch.find()) srs = srsMatch.group(1).trim();
                final Matcher m = COORDS.matcher(value);
                if (!m.find(geom.start())) return null;
                readCoordinates(m, values);
                // GML 3 may give each vertex in its own gml:pos; the ones that follow directly
                // belong to the same line or ring.
                int end = m.end();
                while (m.group(1).equals("pos") && m.find() && m.group(1).equals("pos")
                        && POS_GAP.matcher(value.substring(end, m.start())).matches()) {
                    readCoordinates(m, values);
                    end = m.end();
                }
            } else if (value.indexOf('<') < 0) {
                type = Feature.GeometryType.POINT;
                parseTuples(value, 2, values);
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        final int count = type == Feature.GeometryType.POINT ? Math.min(2, values.size()) : values.size() & ~1;
        if (count < 2) return null;
        final double[] coordinates = new double[count];
        for (int i = 0; i < count; i++) coordinates[i] = values.get(i);
        if (srs == null || srs.isEmpty()) {
            srs = "EPSG:4326";
        } else {
            final Matcher code = EPSG.matcher(srs);
            if (code.find()) srs = "EPSG:" + code.group(1);
        }
        return new Feature(key, title, columnText, srs, type, coordinates);
    }

    /** Adds the x,y pairs of one coordinates/posList/pos element. */
    private static void readCoordinates(final Matcher m, final ArrayList<Double> values) {
        final Matcher dim = DIMENSION.matcher(m.group(2));
        parseTuples(m.group(3), dim.find() ? Integer.parseInt(dim.group(1)) : 2, values);
    }

    /**
     * "x,y x,y" (GML 2 tuples, extra ordinates dropped) or "x y x y" (dimension values a point).
     */
    private static void parseTuples(final String text, final int dimension, final ArrayList<Double> values) {
        final String[] parts = text.trim().split("\\s+");
        if (text.indexOf(',') >= 0) {
            for (final String tuple : parts) {
                final String[] xy = tuple.split(",");
                if (xy.length < 2) throw new NumberFormatException(tuple);
                values.add(Double.parseDouble(xy[0]));
                values.add(Double.parseDouble(xy[1]));
            }
        } else {
            final int step = Math.max(dimension, 2);
            for (int i = 0; i + 1 < parts.length; i += step) {
                values.add(Double.parseDouble(parts[i]));
                values.add(Double.parseDouble(parts[i + 1]));
            }
        }
    }
}
