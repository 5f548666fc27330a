package pl.renrarex.procesy5.geo;

/**
 * A bounding box in geographic coordinates with no CRS of its own (WFS latLongBoundingBox, WMS
 * EX_GeographicBoundingBox).
 */
public final class Envelope {
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public Envelope(final double minX, final double minY, final double maxX, final double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
