package pl.renrarex.procesy5.map;

/**
 * One map geometry of a spatial table cell, as MapScriptBuilder writes it into a GeoJSON
 * FeatureCollection. Instances are made by GmlFeatureReader.create.
 */
public final class Feature {

    public enum GeometryType { POINT, LINE, AREA }

    /** Key in the per-layer feature maps; also the GeoJSON feature id. */
    public final String key;
    public final String id;
    /** Title of the layer the feature belongs to. */
    public final String table;
    /** Display text of the spatial column. */
    public final String column;
    /** Never null; "EPSG:4326" means lon/lat. */
    public final String srs;
    public final GeometryType geometryType;
    /** Flat x,y,x,y... sequence; an AREA holds its outer ring. */
    public final double[] coordinates;

    Feature(final String key, final String table, final String column, final String srs,
            final GeometryType geometryType, final double[] coordinates) {
        this.key = key;
        this.id = key;
        this.table = table;
        this.column = column;
        this.srs = srs;
        this.geometryType = geometryType;
        this.coordinates = coordinates;
    }

    /** The feature id of a table cell: layer id, column label and row id. */
    public static String buildId(final int layerId, final String columnLabel, final String rowId) {
        return layerId + ":" + columnLabel + ":" + rowId;
    }

    /** Features are keyed by their id, so the key of a cell is its feature id. */
    public static String buildKey(final int layerId, final String columnLabel, final String rowId) {
        return buildId(layerId, columnLabel, rowId);
    }
}
