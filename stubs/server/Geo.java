// Stand-in for the app's GIS server (WFS/WMS): coordinate systems and GML geometry of the stand-in.
package server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** EPSG:4326 (lon,lat), EPSG:2180 (PL-1992, easting,northing) and EPSG:3857; GML 2 in and out. */
final class Geo {
    private static final double A = 6378137, F = 1 / 298.257222101, E2 = F * (2 - F), EP2 = E2 / (1 - E2);
    private static final double K0 = 0.9993, LON0 = Math.toRadians(19), FE = 500000, FN = -5300000;
    private static final double M1 = 1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256;

    private Geo() {}

    /** "EPSG:2180", "urn:ogc:def:crs:EPSG::2180", ".../epsg.xml#2180" all give "EPSG:2180"; null/empty stays. */
    static String norm(String srs) {
        if (srs == null || srs.isEmpty() || srs.equalsIgnoreCase("CRS:84")) return srs;
        int i = srs.length();
        while (i > 0 && Character.isDigit(srs.charAt(i - 1))) i--;
        return i < srs.length() ? "EPSG:" + srs.substring(i) : srs;
    }

    static boolean known(String srs) {
        srs = norm(srs);
        return "EPSG:4326".equals(srs) || "EPSG:2180".equals(srs) || "EPSG:3857".equals(srs) || "CRS:84".equals(srs);
    }

    /** lon,lat (degrees) to x,y of srs. */
    static double[] fromLonLat(String srs, double lon, double lat) {
        srs = norm(srs);
        if ("EPSG:3857".equals(srs))
            return new double[] {A * Math.toRadians(lon), A * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))};
        if (!"EPSG:2180".equals(srs)) return new double[] {lon, lat};
        double p = Math.toRadians(lat), s = Math.sin(p), c = Math.cos(p);
        double n = A / Math.sqrt(1 - E2 * s * s), t = Math.tan(p) * Math.tan(p), cc = EP2 * c * c;
        double a = (Math.toRadians(lon) - LON0) * c;
        double m = A * (M1 * p - (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2 * E2 * E2 / 1024) * Math.sin(2 * p)
                + (15 * E2 * E2 / 256 + 45 * E2 * E2 * E2 / 1024) * Math.sin(4 * p) - 35 * E2 * E2 * E2 / 3072 * Math.sin(6 * p));
        double x = K0 * n * (a + (1 - t + cc) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * cc - 58 * EP2) * Math.pow(a, 5) / 120) + FE;
        double y = K0 * (m + n * Math.tan(p) * (a * a / 2 + (5 - t + 9 * cc + 4 * cc * cc) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * cc - 330 * EP2) * Math.pow(a, 6) / 720)) + FN;
        return new double[] {x, y};
    }

    /** x,y of srs to lon,lat (degrees). */
    static double[] toLonLat(String srs, double x, double y) {
        srs = norm(srs);
        if ("EPSG:3857".equals(srs))
            return new double[] {Math.toDegrees(x / A), Math.toDegrees(2 * Math.atan(Math.exp(y / A)) - Math.PI / 2)};
        if (!"EPSG:2180".equals(srs)) return new double[] {x, y};
        double mu = (y - FN) / K0 / (A * M1), e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
        double p1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu) + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + 151 * Math.pow(e1, 3) / 96 * Math.sin(6 * mu) + 1097 * Math.pow(e1, 4) / 512 * Math.sin(8 * mu);
        double s = Math.sin(p1), c = Math.cos(p1), t = Math.tan(p1) * Math.tan(p1), cc = EP2 * c * c;
        double n = A / Math.sqrt(1 - E2 * s * s), r = A * (1 - E2) / Math.pow(1 - E2 * s * s, 1.5), d = (x - FE) / (n * K0);
        double lat = p1 - n * Math.tan(p1) / r * (d * d / 2 - (5 + 3 * t + 10 * cc - 4 * cc * cc - 9 * EP2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * cc + 45 * t * t - 252 * EP2 - 3 * cc * cc) * Math.pow(d, 6) / 720);
        double lon = LON0 + (d - (1 + 2 * t + cc) * Math.pow(d, 3) / 6 + (5 - 2 * cc + 28 * t - 3 * cc * cc + 8 * EP2 + 24 * t * t) * Math.pow(d, 5) / 120) / c;
        return new double[] {Math.toDegrees(lon), Math.toDegrees(lat)};
    }

    /** Flat x,y array of "x,y x,y ...". */
    static double[] coords(String s) {
        String[] parts = s.trim().split("[\\s,]+");
        double[] c = new double[parts.length];
        for (int i = 0; i < c.length; i++) c[i] = Double.parseDouble(parts[i]);
        if (c.length < 2 || c.length % 2 != 0) throw new IllegalArgumentException("odd coordinates");
        return c;
    }

    static String text(double[] c, String srs) {
        StringBuilder b = new StringBuilder();
        int scale = "EPSG:4326".equals(norm(srs)) || "CRS:84".equals(srs) ? 7 : 2;
        for (int i = 0; i < c.length; i += 2)
            b.append(i > 0 ? " " : "").append(num(c[i], scale)).append(',').append(num(c[i + 1], scale));
        return b.toString();
    }

    static String num(double v, int scale) {
        return new BigDecimal(v).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static double[] reproject(double[] c, String from, String to) {
        if (to == null || to.isEmpty() || norm(from).equals(norm(to))) return c;
        double[] out = new double[c.length];
        for (int i = 0; i < c.length; i += 2) {
            double[] ll = toLonLat(from, c[i], c[i + 1]), xy = fromLonLat(to, ll[0], ll[1]);
            out[i] = xy[0];
            out[i + 1] = xy[1];
        }
        return out;
    }

    /** GML 2 of a point, line or polygon (kind = the seed column type). */
    static String gml(String kind, double[] c, String srs) {
        String co = "<gml:coordinates decimal=\".\" cs=\",\" ts=\" \">" + text(c, srs) + "</gml:coordinates>";
        String sa = srs == null || srs.isEmpty() ? "" : " srsName=\"" + srs + "\"";
        if (kind.equals("point")) return "<gml:Point" + sa + ">" + co + "</gml:Point>";
        if (kind.equals("line")) return "<gml:LineString" + sa + ">" + co + "</gml:LineString>";
        return "<gml:Polygon" + sa + "><gml:outerBoundaryIs><gml:LinearRing>" + co
                + "</gml:LinearRing></gml:outerBoundaryIs></gml:Polygon>";
    }

    static String local(Node n) {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    static List<Element> kids(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) l.add((Element) n);
        return l;
    }

    private static Element find(Element e, String... names) {
        for (String n : names) if (local(e).equals(n)) return e;
        for (Element k : kids(e)) {
            Element f = find(k, names);
            if (f != null) return f;
        }
        return null;
    }

    /** Reads a GML 2/3 geometry (or WKT) into {kind, "x,y ..." in targetSrs}; kind is point, line or polygon. */
    static String[] parse(Element holder, String text, String targetSrs) {
        String kind, srs = targetSrs;
        double[] c;
        Element g = holder == null ? null : find(holder, "Point", "LineString", "Polygon");
        if (g != null) {
            kind = local(g).equals("Point") ? "point" : local(g).equals("LineString") ? "line" : "polygon";
            if (!g.getAttribute("srsName").isEmpty()) srs = Geo.norm(g.getAttribute("srsName"));
            Element ring = kind.equals("polygon") ? find(g, "LinearRing") : g;
            if (ring == null) throw new IllegalArgumentException("polygon without ring");
            Element cs = find(ring, "coordinates", "posList");
            StringBuilder b = new StringBuilder();
            if (cs != null) b.append(cs.getTextContent());
            else for (Element k : kids(ring)) if (local(k).equals("pos")) b.append(' ').append(k.getTextContent());
            c = coords(b.toString());
        } else {
            String t = text.trim(), u = t.toUpperCase();
            kind = u.startsWith("POINT") ? "point" : u.startsWith("LINESTRING") ? "line" : u.startsWith("POLYGON") ? "polygon" : null;
            if (kind == null) throw new IllegalArgumentException("no geometry");
            t = t.substring(t.indexOf('(')).replaceAll("[()]", " ").trim();
            StringBuilder b = new StringBuilder();
            for (String p : t.split("\\s*,\\s*")) b.append(p.trim().replaceAll("\\s+", ",")).append(' ');
            c = coords(b.toString());
        }
        if (!known(srs)) throw new IllegalArgumentException("unsupported srsName " + srs);
        return new String[] {kind, text(reproject(c, srs, targetSrs), targetSrs)};
    }
}
