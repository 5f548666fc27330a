// Stand-in for the app's GIS server (WFS/WMS), for runs and tests here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

import static server.Geo.kids;
import static server.Geo.local;

/** WFS (sign-in by HTTP Basic, GetCapabilities, DescribeFeatureType(Advanced), GetFeature, Transaction) and WMS over the seed. */
public final class GisServer {
    private static final String WFS_PATH = "/wfs-data.php/default_db", WMS_PATH = "/wms";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String NS = " xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\"";
    private static final Map<String, Pattern> FORMATS = Map.of("integer", Pattern.compile("-?\\d+"),
            "decimal", Pattern.compile("-?\\d+(\\.\\d+)?"), "date", Pattern.compile("\\d{4}-\\d\\d-\\d\\d"),
            "time", Pattern.compile("\\d\\d:\\d\\d(:\\d\\d)?"), "dateTime", Pattern.compile("\\d{4}-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d(:\\d\\d)?"));

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, String> users = new LinkedHashMap<>(), namespaces = new LinkedHashMap<>();
    private final List<Type> types = new ArrayList<>();
    private double[] extent;
    private Layer wms;
    /** Milliseconds each GetFeature waits before it is answered, so that loads can be watched and cancelled. */
    public volatile int delay;

    static final class Col {
        final String name, type, label;
        final boolean write, create, read, nillable, auto;
        final List<String[]> options = new ArrayList<>();

        Col(Element e) {
            name = e.getAttribute("name");
            type = e.getAttribute("type");
            label = e.getAttribute("label");
            write = !"false".equals(e.getAttribute("write"));
            create = !"false".equals(e.getAttribute("create"));
            read = !"false".equals(e.getAttribute("read"));
            nillable = !"false".equals(e.getAttribute("nillable"));
            auto = "now".equals(e.getAttribute("auto"));
            for (Element o : kids(e)) options.add(new String[] {o.getAttribute("value"), o.getAttribute("label")});
        }

        boolean geom() { return type.equals("point") || type.equals("line") || type.equals("polygon"); }

        boolean num() { return type.equals("integer") || type.equals("decimal"); }
    }

    static final class Type {
        String name, prefix, shortName, title, abstr, keywords, srs;
        final List<Col> cols = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();

        Col col(String n) {
            n = n.substring(n.indexOf(':') + 1).trim();
            for (Col c : cols) if (c.name.equalsIgnoreCase(n)) return c;
            throw new Fault("Unknown property " + n + " of " + name);
        }

        String fid(Map<String, String> r) { return shortName + "." + r.get("ID"); }
    }

    static final class Layer {
        String name, title, abstr, color;
        double[] geo;
        final Set<String> crs = new LinkedHashSet<>();
        final List<Layer> kids = new ArrayList<>();
    }

    /** An OGC service error, sent as a ServiceExceptionReport with HTTP 200. */
    static final class Fault extends RuntimeException {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }

        Fault(String message) { this("InvalidParameterValue", message); }
    }

    private GisServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gis-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the data of the seed file. */
    public static GisServer start(int port, String seedPath) {
        try {
            GisServer s = new GisServer(port);
            s.load(new File(seedPath == null ? "stubs/server/seed.xml" : seedPath));
            s.http.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("GIS stand-in: " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The one base URL for sign-in and every WFS request. */
    public String wfsUrl() { return "http://127.0.0.1:" + port() + WFS_PATH; }

    public String wmsUrl() { return "http://127.0.0.1:" + port() + WMS_PATH; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The current rows of a type (column name to value; geometry as "x,y x,y ..." in the type's SRS). */
    public synchronized List<Map<String, String>> features(String typeName) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : type(typeName).rows) out.add(new LinkedHashMap<>(r));
        return out;
    }

    public static void main(String[] args) {
        GisServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
        System.out.println("WFS (sign-in and all WFS requests): " + s.wfsUrl());
        System.out.println("WMS: " + s.wmsUrl());
        System.out.println("Users: " + String.join(", ", s.users.keySet()));
    }

    // ---- seed ----

    private void load(File seed) throws Exception {
        Element root = parse(Files.readAllBytes(seed.toPath()));
        extent = Geo.coords(root.getAttribute("extent"));
        for (Element e : kids(root)) {
            switch (e.getTagName()) {
                case "user": users.put(e.getAttribute("name"), e.getAttribute("password")); break;
                case "ns": namespaces.put(e.getAttribute("prefix"), e.getAttribute("uri")); break;
                case "wms": wms = layer(e); break;
                case "type":
                    Type t = new Type();
                    t.name = e.getAttribute("name");
                    t.prefix = t.name.substring(0, t.name.indexOf(':'));
                    t.shortName = t.name.substring(t.name.lastIndexOf(':') + 1);
                    t.title = e.getAttribute("title");
                    t.abstr = e.getAttribute("abstract");
                    t.keywords = e.getAttribute("keywords");
                    t.srs = e.getAttribute("srs");
                    for (Element k : kids(e)) {
                        if (k.getTagName().equals("col")) t.cols.add(new Col(k));
                        else {
                            Map<String, String> r = new LinkedHashMap<>();
                            for (Col c : t.cols)
                                if (k.hasAttribute(c.name)) r.put(c.name, k.getAttribute(c.name).replace("{wms}", wmsUrl()));
                            t.rows.add(r);
                        }
                    }
                    types.add(t);
                    break;
            }
        }
    }

    private static Layer layer(Element e) {
        Layer l = new Layer();
        l.name = e.getAttribute("name");
        l.title = e.getAttribute("title");
        l.abstr = e.getAttribute("abstract");
        l.color = e.getAttribute("color");
        if (!e.getAttribute("bbox").isEmpty()) l.geo = Geo.coords(e.getAttribute("bbox"));
        if (!e.getAttribute("crs").isEmpty()) l.crs.addAll(Arrays.asList(e.getAttribute("crs").trim().split("\\s+")));
        for (Element k : kids(e)) {
            Layer c = layer(k);
            l.kids.add(c);
            l.crs.addAll(c.crs);
            l.geo = union(l.geo, c.geo);
            if (l.color.isEmpty()) l.color = c.color;
        }
        return l;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String req = q.getOrDefault("REQUEST", ""), typeName = q.getOrDefault("TYPENAME", q.getOrDefault("LAYERS", "-"));
        int status = 200;
        String contentType = "text/xml; charset=UTF-8";
        byte[] out = null;
        String text = null;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals(WMS_PATH)) {
                if (req.equalsIgnoreCase("GetMap")) {
                    out = getMap(q);
                    contentType = "image/png";
                } else if (req.equalsIgnoreCase("GetCapabilities")) text = wmsCapabilities();
                else throw new Fault("OperationNotSupported", "Unsupported WMS request: " + req);
            } else if (!path.equals(WFS_PATH)) {
                status = 404;
                text = "Not found";
                contentType = "text/plain";
            } else if (!signedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                text = "Unauthorized";
                contentType = "text/plain";
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"GIS\"");
            } else if (method.equals("POST")) {
                req = "Transaction";
                Element root = parse(body);
                if (!local(root).equals("Transaction")) throw new Fault("OperationNotSupported", "Unsupported POST request: " + local(root));
                String[] touched = new String[1];
                text = transaction(root, touched);
                typeName = touched[0];
            } else if (req.isEmpty() && !q.containsKey("SERVICE")) {
                text = XML + "<SignIn user=\"" + esc(user(ex.getRequestHeaders().getFirst("Authorization")).replaceAll(":.*", "")) + "\" service=\"" + wfsUrl() + "\"/>\n";
            } else {
                switch (req.toLowerCase()) {
                    case "getcapabilities": text = capabilities(); break;
                    case "describefeaturetype":
                    case "describefeaturetypeadvanced": text = schema(need(q, "TYPENAME")); break;
                    case "getfeature": Thread.sleep(delay); text = getFeature(q); break;
                    case "": throw new Fault("MissingParameterValue", "Missing REQUEST");
                    default: throw new Fault("OperationNotSupported", "Unsupported WFS request: " + req);
                }
            }
            if (out == null) out = text.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Fault f = e instanceof Fault ? (Fault) e : new Fault("NoApplicableCode", e.toString());
            out = (XML + "<ServiceExceptionReport version=\"1.2.0\"><ServiceException code=\"" + f.code + "\">" + esc(f.getMessage())
                    + "</ServiceException></ServiceExceptionReport>\n").getBytes(StandardCharsets.UTF_8);
            contentType = "text/xml; charset=UTF-8";
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        StringBuilder shape = new StringBuilder();
        for (String k : new String[]{"RESULTTYPE", "STARTINDEX", "MAXFEATURES", "SORTBY", "BBOX", "FILTER"})
            if (q.containsKey(k)) shape.append(' ').append(k).append('=').append(q.get(k).replaceAll("\\s+", " "));
        System.out.println(method + " " + (req.isEmpty() ? "-" : req) + " " + typeName + " " + status + shape);
    }

    /** Query parameters with upper-case names, percent-decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8).toUpperCase(),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new Fault("MissingParameterValue", "Missing " + key);
        return v;
    }

    private static int number(Map<String, String> q, String key, int def) {
        try {
            return q.containsKey(key) ? Integer.parseInt(q.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            throw new Fault("Invalid " + key + ": " + q.get(key));
        }
    }

    private static String user(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private synchronized boolean signedIn(String auth) {
        String up = user(auth);
        int i = up == null ? -1 : up.indexOf(':');
        return i > 0 && up.substring(i + 1).equals(users.get(up.substring(0, i)));
    }

    static Element parse(byte[] xml) {
        try {
            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            return b.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new Fault("Invalid XML: " + e.getMessage());
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Type type(String name) {
        for (Type t : types) if (t.name.equals(name)) return t;
        for (Type t : types) if (t.shortName.equals(name.substring(name.lastIndexOf(':') + 1))) return t;
        throw new Fault("Unknown TYPENAME " + name);
    }

    // ---- WFS ----

    private synchronized String capabilities() {
        StringBuilder b = new StringBuilder(XML).append("<WFS_Capabilities version=\"1.0.0\" xmlns=\"http://www.opengis.net/wfs\" xmlns:ogc=\"http://www.opengis.net/ogc\"");
        namespaces.forEach((p, u) -> b.append(" xmlns:").append(p).append("=\"").append(esc(u)).append('"'));
        b.append(">\n<Service><Name>WFS</Name><Title>GIS stand-in</Title><OnlineResource>").append(wfsUrl())
                .append("</OnlineResource></Service>\n<FeatureTypeList><Operations><Query/><Insert/><Update/><Delete/></Operations>\n");
        for (Type t : types) {
            b.append("<FeatureType xmlns:").append(t.prefix).append("=\"").append(esc(namespaces.get(t.prefix))).append("\"><Name>")
                    .append(t.name).append("</Name><Title>").append(esc(t.title)).append("</Title><Abstract>").append(esc(t.abstr))
                    .append("</Abstract><Keywords>").append(esc(t.keywords)).append("</Keywords>");
            if (!t.srs.isEmpty()) b.append("<SRS>").append(t.srs).append("</SRS>");
            double[] e = null;
            for (Map<String, String> r : t.rows) {
                double[] f = envelope(t, r);
                if (f != null) e = union(e, f);
            }
            for (Col c : t.cols) if (c.geom() && e == null) e = extent;
            if (e != null) box(b, "latLongBoundingBox", e, 6);
            b.append("</FeatureType>\n");
        }
        return b.append("</FeatureTypeList>\n</WFS_Capabilities>\n").toString();
    }

    private static double[] union(double[] a, double[] b) {
        return a == null ? b : new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static double[] grow(double[] e, double[] xy) { return union(e, new double[] {xy[0], xy[1], xy[0], xy[1]}); }

    private static void box(StringBuilder b, String tag, double[] e, int scale) {
        b.append('<').append(tag).append(" minx=\"").append(Geo.num(e[0], scale)).append("\" miny=\"").append(Geo.num(e[1], scale))
                .append("\" maxx=\"").append(Geo.num(e[2], scale)).append("\" maxy=\"").append(Geo.num(e[3], scale)).append("\"/>");
    }

    /** lon/lat envelope of a row's geometries, or null. */
    private static double[] envelope(Type t, Map<String, String> r) {
        double[] e = null;
        for (Col c : t.cols) {
            String g = c.geom() ? r.get(c.name) : null;
            if (g == null) continue;
            double[] xy = Geo.coords(g);
            for (int i = 0; i < xy.length; i += 2) e = grow(e, Geo.toLonLat(t.srs, xy[i], xy[i + 1]));
        }
        return e;
    }

    private synchronized String schema(String typeName) {
        Type t = type(typeName);
        String ns = esc(namespaces.get(t.prefix));
        StringBuilder b = new StringBuilder(XML).append("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:p5=\"urn:p5\" xmlns:default_db=\"")
                .append(ns).append('"');
        if (!t.prefix.equals("default_db")) b.append(" xmlns:").append(t.prefix).append("=\"").append(ns).append('"');
        b.append(" targetNamespace=\"").append(ns).append("\" elementFormDefault=\"qualified\">\n<xsd:complexType name=\"").append(t.shortName)
                .append("Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>\n");
        StringBuilder enums = new StringBuilder();
        for (Col c : t.cols) {
            String xt;
            switch (c.type) {
                case "point": xt = "gml:PointPropertyType"; break;
                case "line": xt = "gml:LineStringPropertyType"; break;
                case "polygon": xt = "gml:PolygonPropertyType"; break;
                case "enum":
                    xt = t.prefix + ":" + c.name + "_type";
                    enums.append("<xsd:simpleType name=\"").append(c.name).append("_type\"><xsd:restriction base=\"xsd:string\">");
                    for (String[] o : c.options)
                        enums.append("<xsd:enumeration value=\"").append(esc(o[0])).append("\" p5:label=\"").append(esc(o[1])).append("\"/>");
                    enums.append("</xsd:restriction></xsd:simpleType>\n");
                    break;
                default: xt = "xsd:" + c.type;
            }
            b.append("<xsd:element name=\"").append(c.name).append("\" type=\"").append(xt).append("\" nillable=\"").append(c.nillable)
                    .append("\" minOccurs=\"0\" p5:label=\"").append(esc(c.label)).append("\" p5:allow_write=\"").append(c.write)
                    .append("\" p5:allow_create=\"").append(c.create).append("\" p5:allow_read=\"").append(c.read).append("\"/>\n");
        }
        b.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType>\n").append(enums);
        return b.append("<xsd:element name=\"").append(t.shortName).append("\" type=\"").append(t.prefix).append(':').append(t.shortName)
                .append("Type\" substitutionGroup=\"gml:_Feature\"/>\n</xsd:schema>\n").toString();
    }

    private synchronized String getFeature(Map<String, String> q) {
        Type t = type(need(q, "TYPENAME"));
        String srs = q.containsKey("SRSNAME") ? Geo.norm(q.get("SRSNAME")) : t.srs;
        if (!srs.isEmpty() && !Geo.known(srs)) throw new Fault("Unsupported SRSNAME " + srs);
        Set<Col> props = null;
        if (q.containsKey("PROPERTYNAME")) {
            props = new LinkedHashSet<>();
            props.add(t.col("ID"));
            for (String p : q.get("PROPERTYNAME").split(",")) if (!p.trim().isEmpty()) props.add(t.col(p));
        }
        Element filter = null;
        if (q.containsKey("FILTER")) {
            filter = parse(q.get("FILTER").replace("&nbsp;", " ").getBytes(StandardCharsets.UTF_8));
            if (!local(filter).equals("Filter")) throw new Fault("Filter expected, got " + local(filter));
        }
        double[] box = q.containsKey("BBOX") ? bbox(q.get("BBOX")) : null;
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> r : t.rows) {
            double[] e = box == null ? null : envelope(t, r);
            if (box != null && (e == null || e[0] > box[2] || e[2] < box[0] || e[1] > box[3] || e[3] < box[1])) continue;
            if (filter == null || matches(filter, t, r)) hits.add(r);
        }
        hits.sort(order(t, q.get("SORTBY")));
        int start = Math.max(0, number(q, "STARTINDEX", 0)), max = number(q, "MAXFEATURES", number(q, "COUNT", -1));
        List<Map<String, String>> page = start >= hits.size() ? List.of() : hits.subList(start, max < 0 ? hits.size() : Math.min(hits.size(), start + max));
        StringBuilder b = new StringBuilder(XML).append("<wfs:FeatureCollection").append(NS).append(" xmlns:").append(t.prefix).append("=\"")
                .append(esc(namespaces.get(t.prefix))).append("\" numberMatched=\"").append(hits.size()).append("\" numberOfFeatures=\"");
        if ("hits".equalsIgnoreCase(q.get("RESULTTYPE"))) return b.append(hits.size()).append("\"/>\n").toString();
        b.append(page.size()).append("\">\n");
        for (Map<String, String> r : page) {
            b.append("<gml:featureMember><").append(t.name).append(" fid=\"").append(t.fid(r)).append("\">");
            for (Col c : t.cols) {
                String v = r.get(c.name);
                if (v == null || !c.read || props != null && !props.contains(c)) continue;
                if (c.geom()) {
                    v = Geo.gml(c.type, Geo.reproject(Geo.coords(v), t.srs, srs), srs);
                    if (c.type.equals("point")) v = esc(v); // the app reads point cells as text
                } else v = esc(v);
                b.append('<').append(t.prefix).append(':').append(c.name).append('>').append(v).append("</").append(t.prefix).append(':').append(c.name).append('>');
            }
            b.append("</").append(t.name).append("></gml:featureMember>\n");
        }
        return b.append("</wfs:FeatureCollection>\n").toString();
    }

    /** BBOX=a,b,c,d[,crs] as a lon/lat box; EPSG:4326 (the default) comes as minLat,minLon,maxLat,maxLon. */
    private static double[] bbox(String v) {
        String[] p = v.split(",");
        String crs = p.length > 4 ? Geo.norm(p[4].trim()) : "EPSG:4326";
        double[] c;
        try {
            c = Geo.coords(p[0] + "," + p[1] + " " + p[2] + "," + p[3]);
        } catch (RuntimeException e) {
            throw new Fault("Invalid BBOX " + v);
        }
        if (!Geo.known(crs)) throw new Fault("Unsupported BBOX CRS " + crs);
        if (crs.equals("EPSG:4326")) return new double[] {c[1], c[0], c[3], c[2]};
        double[] e = null;
        for (int i = 0; i < 4; i++) e = grow(e, Geo.toLonLat(crs, c[i < 2 ? 0 : 2], c[i % 2 == 0 ? 1 : 3]));
        return e;
    }

    /** sortBy "A+A,B+D" / "A ASC,B DESC" / "A,B", then ID. */
    private static Comparator<Map<String, String>> order(Type t, String sortBy) {
        Comparator<Map<String, String>> cmp = (a, b) -> 0;
        if (sortBy != null) for (String item : sortBy.split(",")) {
            String[] p = item.trim().split("[+\\s]+");
            if (p[0].isEmpty()) continue;
            Col c = t.col(p[0]);
            boolean desc = p.length > 1 && p[1].toUpperCase().startsWith("D");
            Comparator<Map<String, String>> k = (a, b) -> {
                String x = a.get(c.name), y = b.get(c.name);
                if (x == null || y == null) return x == null ? (y == null ? 0 : 1) : -1;
                return desc ? compare(c, y, x, true) : compare(c, x, y, true);
            };
            cmp = cmp.thenComparing(k);
        }
        return cmp.thenComparing(r -> Long.parseLong(r.get("ID")));
    }

    private static int compare(Col c, String x, String y, boolean matchCase) {
        if (c != null && c.num()) {
            try {
                return Double.compare(Double.parseDouble(x.trim()), Double.parseDouble(y.trim()));
            } catch (NumberFormatException e) {
                throw new Fault("Not a number for " + c.name + ": " + y);
            }
        }
        return matchCase ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    /** Evaluates an OGC filter element (Filter, And, Or, Not, PropertyIs*, FeatureId) on a row. */
    private static boolean matches(Element e, Type t, Map<String, String> r) {
        String op = local(e);
        List<Element> k = kids(e);
        switch (op) {
            case "Filter":
                if (k.isEmpty()) return true;
                if (local(k.get(0)).equals("FeatureId") || local(k.get(0)).equals("GmlObjectId")) {
                    for (Element f : k) if (matches(f, t, r)) return true;
                    return false;
                }
                return matches(k.get(0), t, r);
            case "And":
                for (Element f : k) if (!matches(f, t, r)) return false;
                return true;
            case "Or":
                for (Element f : k) if (matches(f, t, r)) return true;
                return false;
            case "Not":
                return !matches(k.get(0), t, r);
            case "FeatureId":
            case "GmlObjectId":
                String fid = e.hasAttribute("fid") ? e.getAttribute("fid") : e.getAttribute("gml:id");
                return fid.equals(t.fid(r)) || fid.equals(t.name + "." + r.get("ID"));
            case "PropertyIsNull":
                return value(k.get(0), t, r) == null;
            case "PropertyIsLike": {
                String v = value(k.get(0), t, r), pat = k.get(1).getTextContent();
                if (v == null) return false;
                String w = e.getAttribute("wildCard"), s = e.getAttribute("singleChar"), esc = e.getAttribute("escapeChar");
                StringBuilder re = new StringBuilder();
                for (int i = 0; i < pat.length(); i++) {
                    String ch = pat.substring(i, i + 1);
                    if (ch.equals(esc) && i + 1 < pat.length()) re.append(Pattern.quote(pat.substring(++i, i + 1)));
                    else re.append(ch.equals(w) ? ".*" : ch.equals(s) ? "." : Pattern.quote(ch));
                }
                int flags = "false".equals(e.getAttribute("matchCase")) ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
                return Pattern.compile(re.toString(), flags | Pattern.DOTALL).matcher(v).matches();
            }
            case "PropertyIsBetween": {
                Col c = column(k.get(0), t);
                String v = value(k.get(0), t, r), lo = value(k.get(1), t, r), hi = value(k.get(2), t, r);
                return v != null && lo != null && hi != null && compare(c, v, lo, true) >= 0 && compare(c, v, hi, true) <= 0;
            }
            case "PropertyIsEqualTo":
            case "PropertyIsNotEqualTo":
            case "PropertyIsLessThan":
            case "PropertyIsGreaterThan":
            case "PropertyIsLessThanOrEqualTo":
            case "PropertyIsGreaterThanOrEqualTo": {
                if (k.size() != 2) throw new Fault(op + " needs two operands");
                Col c = column(k.get(0), t);
                if (c == null) c = column(k.get(1), t);
                String x = value(k.get(0), t, r), y = value(k.get(1), t, r);
                if (x == null || y == null) return false;
                boolean gt = local(k.get(0)).equals("Function") || local(k.get(1)).equals("Function");
                int n = compare(gt ? null : c, x, y, !gt && !"false".equals(e.getAttribute("matchCase")));
                switch (op) {
                    case "PropertyIsEqualTo": return n == 0;
                    case "PropertyIsNotEqualTo": return n != 0;
                    case "PropertyIsLessThan": return n < 0;
                    case "PropertyIsGreaterThan": return n > 0;
                    case "PropertyIsLessThanOrEqualTo": return n <= 0;
                    default: return n >= 0;
                }
            }
            // Spatial operators of the OGC filter encoding, such as BBOX, Intersects or Within,
            // end up here and are refused in this stub, unlike the filter standard, which defines
            // them; GetFeature can select by area only through the BBOX query parameter.
            default:
                throw new Fault("Unsupported filter operator " + op);
        }
    }

    private static Col column(Element e, Type t) {
        return local(e).equals("PropertyName") ? t.col(e.getTextContent()) : null;
    }

    /** Value of an expression: PropertyName, Literal, Lower/UpperBoundary, Function GeometryType. */
    private static String value(Element e, Type t, Map<String, String> r) {
        switch (local(e)) {
            case "PropertyName": return r.get(t.col(e.getTextContent()).name);
            case "Literal": return e.getTextContent();
            case "LowerBoundary":
            case "UpperBoundary": return value(kids(e).get(0), t, r);
            case "Function":
                if (!"GeometryType".equalsIgnoreCase(e.getAttribute("name")))
                    throw new Fault("Unsupported function " + e.getAttribute("name"));
                Col c = t.col(kids(e).get(0).getTextContent());
                return !c.geom() || r.get(c.name) == null ? null : c.type.equals("point") ? "POINT" : c.type.equals("line") ? "LINESTRING" : "POLYGON";
            default: throw new Fault("Unsupported expression " + local(e));
        }
    }

    /** Applies Insert/Update/Delete to copies of the rows; stores them only if every action succeeded. */
    private synchronized String transaction(Element root, String[] touched) {
        Map<Type, List<Map<String, String>>> work = new LinkedHashMap<>();
        List<String> inserted = new ArrayList<>();
        int updated = 0, deleted = 0;
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (Element op : kids(root)) {
            String action = local(op);
            if (action.equals("Insert")) {
                for (Element fe : kids(op)) {
                    Type t = type(local(fe));
                    List<Map<String, String>> rows = copy(work, t);
                    Map<String, String> r = new LinkedHashMap<>();
                    for (Element p : kids(fe)) {
                        Col c = t.col(local(p));
                        if (!c.create) throw new Fault(c.name + " of " + t.name + " cannot be set on insert");
                        put(r, t, c, p);
                    }
                    long id = 0;
                    for (Map<String, String> x : rows) id = Math.max(id, Long.parseLong(x.get("ID")));
                    Map<String, String> row = new LinkedHashMap<>();
                    for (Col c : t.cols) {
                        String v = c.name.equals("ID") ? String.valueOf(id + 1) : c.auto ? now : r.get(c.name);
                        if (v != null) row.put(c.name, v);
                    }
                    rows.add(row);
                    inserted.add(t.fid(row));
                }
            } else if (action.equals("Update") || action.equals("Delete")) {
                Type t = type(op.getAttribute("typeName"));
                List<Map<String, String>> rows = copy(work, t);
                Element filter = null;
                for (Element k : kids(op)) if (local(k).equals("Filter")) filter = k;
                for (int i = rows.size() - 1; i >= 0; i--) {
                    Map<String, String> r = rows.get(i);
                    if (filter != null && !matches(filter, t, r)) continue;
                    if (action.equals("Delete")) {
                        rows.remove(i);
                        deleted++;
                        continue;
                    }
                    r = new LinkedHashMap<>(r);
                    for (Element p : kids(op)) {
                        if (!local(p).equals("Property")) continue;
                        Element name = null, value = null;
                        for (Element k : kids(p)) if (local(k).equals("Name")) name = k; else if (local(k).equals("Value")) value = k;
                        Col c = t.col(name == null ? "" : name.getTextContent());
                        if (!c.write) throw new Fault(c.name + " of " + t.name + " is read-only");
                        put(r, t, c, value);
                    }
                    for (Col c : t.cols) if (c.auto) r.put(c.name, now);
                    rows.set(i, r);
                    updated++;
                }
            } else throw new Fault("OperationNotSupported", "Unsupported transaction action " + action);
        }
        Set<String> names = new LinkedHashSet<>();
        work.forEach((t, rows) -> {
            t.rows = rows;
            names.add(t.name);
        });
        touched[0] = names.isEmpty() ? "-" : String.join(",", names);
        StringBuilder b = new StringBuilder(XML).append("<wfs:WFS_TransactionResponse version=\"1.0.0\"").append(NS).append(">\n");
        if (!inserted.isEmpty()) {
            b.append("<wfs:InsertResult>");
            for (String fid : inserted) b.append("<ogc:FeatureId fid=\"").append(fid).append("\"/>");
            b.append("</wfs:InsertResult>\n");
        }
        b.append("<wfs:TransactionSummary><wfs:totalInserted>").append(inserted.size()).append("</wfs:totalInserted><wfs:totalUpdated>")
                .append(updated).append("</wfs:totalUpdated><wfs:totalDeleted>").append(deleted).append("</wfs:totalDeleted></wfs:TransactionSummary>\n");
        return b.append("<wfs:TransactionResult><wfs:Status><wfs:SUCCESS/></wfs:Status></wfs:TransactionResult>\n</wfs:WFS_TransactionResponse>\n").toString();
    }

    private static List<Map<String, String>> copy(Map<Type, List<Map<String, String>>> work, Type t) {
        return work.computeIfAbsent(t, x -> new ArrayList<>(x.rows));
    }

    /** Stores a property element's value (text, or GML/WKT for geometry; empty = null) after checking its form. */
    private static void put(Map<String, String> r, Type t, Col c, Element p) {
        String text = p == null ? "" : p.getTextContent().trim();
        boolean markup = p != null && !kids(p).isEmpty();
        if (!markup && text.isEmpty()) {
            r.remove(c.name);
            return;
        }
        if (c.geom()) {
            try {
                Element holder = markup ? p : text.startsWith("<") ? parse(text.getBytes(StandardCharsets.UTF_8)) : null;
                String[] g = Geo.parse(holder, text, t.srs);
                if (!g[0].equals(c.type)) throw new IllegalArgumentException(g[0] + " given, " + c.type + " expected");
                text = g[1];
            } catch (RuntimeException e) {
                throw new Fault("Invalid geometry for " + c.name + ": " + e.getMessage());
            }
        } else {
            Pattern f = FORMATS.get(c.type);
            if (f != null && !f.matcher(text).matches()) throw new Fault("Invalid " + c.type + " for " + c.name + ": " + text);
        }
        r.put(c.name, text);
    }

    // ---- WMS ----

    private String wmsCapabilities() {
        // The Capability element holds only the layer tree, without the Request and Exception
        // sections that WMS 1.3.0 capabilities require, so clients cannot read operation URLs or
        // formats from it in this stub.
        StringBuilder b = new StringBuilder(XML).append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n")
                .append("<Service><Name>WMS</Name><Title>").append(esc(wms.title)).append("</Title><OnlineResource xlink:href=\"").append(wmsUrl())
                .append("\"/></Service>\n<Capability>\n");
        wmsLayer(b, wms);
        return b.append("</Capability>\n</WMS_Capabilities>\n").toString();
    }

    private static void wmsLayer(StringBuilder b, Layer l) {
        b.append("<Layer queryable=\"0\">");
        if (!l.name.isEmpty()) b.append("<Name>").append(esc(l.name)).append("</Name>");
        b.append("<Title>").append(esc(l.title)).append("</Title>");
        if (!l.abstr.isEmpty()) b.append("<Abstract>").append(esc(l.abstr)).append("</Abstract>");
        for (String c : l.crs) b.append("<CRS>").append(c).append("</CRS>");
        double[] g = l.geo;
        b.append("<EX_GeographicBoundingBox><westBoundLongitude>").append(g[0]).append("</westBoundLongitude><eastBoundLongitude>").append(g[2])
                .append("</eastBoundLongitude><southBoundLatitude>").append(g[1]).append("</southBoundLatitude><northBoundLatitude>").append(g[3])
                .append("</northBoundLatitude></EX_GeographicBoundingBox>");
        for (String c : l.crs) {
            double[] e;
            if (c.equals("EPSG:4326")) e = new double[] {g[1], g[0], g[3], g[2]}; // WMS 1.3.0: lat,lon
            else {
                e = null;
                for (int i = 0; i < 4; i++) e = grow(e, Geo.fromLonLat(c, g[i < 2 ? 0 : 2], g[i % 2 == 0 ? 1 : 3]));
            }
            box(b, "BoundingBox CRS=\"" + c + '"', e, c.equals("EPSG:4326") || c.equals("CRS:84") ? 6 : 2);
        }
        b.append('\n');
        for (Layer k : l.kids) wmsLayer(b, k);
        b.append("</Layer>\n");
    }

    private static Layer find(Layer l, String name) {
        if (l.name.equals(name)) return l;
        for (Layer k : l.kids) {
            Layer f = find(k, name);
            if (f != null) return f;
        }
        return null;
    }

    /** A PNG of WIDTH x HEIGHT in the colour of the first of LAYERS. */
    private byte[] getMap(Map<String, String> q) throws IOException {
        Layer l = find(wms, need(q, "LAYERS").split(",")[0]);
        if (l == null || l.name.isEmpty()) throw new Fault("LayerNotDefined", "Unknown layer " + q.get("LAYERS"));
        // Only the first name in LAYERS is used, and the BBOX and STYLES parameters are never
        // read, so the whole image is one solid colour in this stub, unlike a WMS, which renders
        // every named layer inside the requested BBOX.
        String crs = q.containsKey("CRS") ? q.get("CRS") : q.get("SRS");
        // A missing CRS (and SRS) passes this check, and FORMAT falls back to PNG just below,
        // though WMS 1.3.0 makes CRS, BBOX, STYLES and FORMAT mandatory in GetMap and a server
        // answers their absence with an exception.
        if (crs != null && !l.crs.contains(crs)) throw new Fault("InvalidCRS", "Layer " + l.name + " has no CRS " + crs);
        String format = q.getOrDefault("FORMAT", "image/png");
        if (!format.equals("image/png")) throw new Fault("InvalidFormat", "Unsupported FORMAT " + format);
        int w = number(q, "WIDTH", -1), h = number(q, "HEIGHT", -1);
        if (w < 1 || h < 1 || w > 4096 || h > 4096) throw new Fault("WIDTH and HEIGHT must be 1..4096");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] px = new int[w * h];
        Arrays.fill(px, 0xFF000000 | Integer.parseInt(l.color.isEmpty() ? "808080" : l.color.substring(1), 16));
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
