package pl.renrarex.procesy5.location;

import android.location.Location;

/**
 * Writes a device position as the GML point markup that goes, unescaped, into a geometry column
 * such as the_geom (see WfsXml.appendValue). The gml prefix is declared on the Transaction.
 */
public final class LocationFormatter {

    /** Returns null for a null location; otherwise a lon,lat point in EPSG:4326. */
    public static String format(final Location location) {
        if (location == null) return null;
        // Double.toString always writes a dot, whatever the device locale.
        return "<gml:Point srsName=\"EPSG:4326\"><gml:coordinates>" + location.getLongitude() + ","
                + location.getLatitude() + "</gml:coordinates></gml:Point>";
    }
}
