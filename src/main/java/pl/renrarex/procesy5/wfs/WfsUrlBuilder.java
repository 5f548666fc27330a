package pl.renrarex.procesy5.wfs;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Objects;

import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.ui.ParseUtils;

// Builds the WFS GetCapabilities / DescribeFeatureType / GetFeature request URLs. A single
// StringBuilder is reused for every URL.
public final class WfsUrlBuilder {
    public static String dbUrl = "";
    /**
     * Every method resets and refills this one static builder, so calls must not overlap across
     * threads. Each call returns its own String.
     */
    private static StringBuilder builder = new StringBuilder(2048);
    private static String versionParam = "&VERSION=".concat("1.1.0");
    /**
     * "1.1.0" does not start with '2', so this is always "&maxFeatures=". Every row limit below is
     * sent under that WFS 1.x parameter name.
     */
    private static String pagingParam = "1.1.0".charAt(0) == '2' ? "&startIndex=" : "&maxFeatures=";

    // Base WFS 1.0.0 service URL for the given server.
    public static String wfsBaseUrl(final String server) {
        // The version is fixed at 1.0.0 here, while the other builders send versionParam (1.1.0).
        return server.concat("?SERVICE=WFS&VERSION=1.0.0");
    }

    public static String getCapabilitiesUrl(final String server, final String service) {
        builder.setLength(0);
        builder.append(server).append("?SERVICE=").append(service);
        // VERSION is added only for the "WFS" service. server, service and typename are appended
        // verbatim, without URL encoding.
        if (Objects.equals(service, "WFS")) builder.append(versionParam);
        builder.append("&REQUEST=").append("GetCapabilities");
        return builder.toString();
    }

    public static String describeFeatureTypeUrl(final String server, final String service, final String typename) {
        builder.setLength(0);
        builder.append(server).append("?SERVICE=").append(service);
        if (Objects.equals(service, "WFS")) builder.append(versionParam);
        builder.append("&REQUEST=").append("DescribeFeatureTypeAdvanced").append("&TYPENAME=").append(typename);
        return builder.toString();
    }

    // GetFeature request for the first two given properties, limited to 99 features.
    public static String getFeatureUrl(final String server, final String service, final String typename, final String[] properties) {
        builder.setLength(0);
        builder.append(server)
                .append("?").append("SERVICE=").append(service);
        if (service.equals("WFS")) builder.append(versionParam);
        builder.append("&REQUEST=").append("GetFeature")
                .append("&TYPENAME=").append(typename)
                .append("&propertyName=");
        // Reads exactly properties[0] and properties[1]. An array with fewer than two elements
        // throws ArrayIndexOutOfBoundsException, and any extra elements are ignored.
        for (int i = -1; ++i < 2;) {
            if (i > 0) builder.append(',');
            builder.append(properties[i]);
        }
        builder.append(pagingParam).append(99);
        return builder.toString();
    }

    // Count query: asks only for the number of matching features (resultType=hits).
    public static String hitsUrl(final String server, final String typename, final FilterGroup filter,
                                 final Bounds bounds, final int paging, final int limit) {
        builder.setLength(0);
        builder.append(server).append("?SERVICE=WFS").append(versionParam)
                .append("&REQUEST=").append("GetFeature")
                .append("&TYPENAME=").append(typename);
        // A paging of 0 omits startIndex. A limit of 0 still sends a zero limit; only a negative
        // limit omits it.
        if (paging > 0) builder.append("&startIndex=").append(paging);
        if (limit >= 0) builder.append(pagingParam).append(limit);
        if (bounds != null) {
            final double[] coords = bounds.coords;
            if (coords != null && coords.length == 4) {
                // invert x/y to lat/lon for WFS
                final boolean dotDecimal = "0.1".contains(".");
                builder.append("&BBOX=")
                        .append(dotDecimal ? coords[1] : ParseUtils.formatDouble(coords[1])).append(",")
                        .append(dotDecimal ? coords[0] : ParseUtils.formatDouble(coords[0])).append(",")
                        .append(dotDecimal ? coords[3] : ParseUtils.formatDouble(coords[3])).append(",")
                        .append(dotDecimal ? coords[2] : ParseUtils.formatDouble(coords[2]))
                        .append(",EPSG:4326");
            }
        }
        // An empty term list sends no Filter parameter.
        if (filter != null && filter.terms.size() > 0) {
            builder.append("&Filter=").append(Uri.encode(FilterXml.buildFilterXml(filter.terms, filter.operators)));
        }
        builder.append("&resultType=hits");
        return builder.toString();
    }

    /**
     * Builds the WFS GetFeature HTTP request URL used to download a page of features.
     *
     * @param service service name put into the SERVICE parameter
     * @param table dataset to query; provides the base URL, type name and SRS name
     * @param struct column struct providing the property names
     * @param filter optional attribute filter; pass null for no filtering
     * @param bounds optional WGS84 extent restricting the query; pass null for no spatial restriction
     * @param sort optional sort order; pass null to apply no sort
     * @param paging row offset for start-index-based paging; pass 0 for the first page
     * @param limit maximum number of rows to return; negative for no limit
     * @return fully-assembled GetFeature request URL
     */
    public static String featureQueryUrl(final String service, final TableInfo table, final TableStruct struct, final FilterGroup filter,
                                                      final Bounds bounds, final TableSort sort, final int paging, final int limit) {
        final String server = table.key;
        builder.setLength(0);
        builder.append(server).append("?");
        builder.append("SERVICE=").append(service);
        if (Objects.equals(service, "WFS")) builder.append(versionParam);
        builder.append("&REQUEST=").append("GetFeature");
        builder.append("&TYPENAME=").append(table.fullName);
        if (!TextUtils.isEmpty(table.source)) builder.append("&SRSNAME=").append(table.source);

        final Column[] columns = struct.columns;
        final short[] order = struct.sortedIndices;
        final int count = order.length;
        // add required property names; ID is requested first unless it already leads the list
        if (count > 0 && columns.length > count) {
            builder.append("&propertyName=");
            // Only the first entry of order is checked for an ID label. A comma goes before each
            // name but the first written, so a column left out leaves no empty entry.
            if (!columns[order[0]].label.equalsIgnoreCase("ID")) builder.append("ID");
            for (int i = -1; ++i < count;) {
                final Column field = columns[order[i]];
                if (field.required) {
                    if (builder.charAt(builder.length() - 1) != '=') builder.append(',');
                    builder.append(field.label);
                }
            }
        }
        // row offset
        if (paging > 0) builder.append("&startIndex=").append(paging);
        // add maximum row count
        if (limit >= 0) builder.append(pagingParam).append(limit);
        if (sort != null) {
            final String[] sortedByColumns = sort.columns;
            final boolean[] ascending = sort.ascending;
            if (sortedByColumns != null) {
                builder.append("&sortBy=");
                // Each entry becomes "name+A" or "name+D". The joined list is encoded once, so
                // commas and plus signs are percent-encoded. A non-null ascending must be at least
                // as long as columns; a null one (TableSort: none ascending) gives "+D" each.
                final StringBuilder sortBuilder = new StringBuilder(64);
                for (int i = -1; ++i < sortedByColumns.length;) {
                    if (i > 0) sortBuilder.append(',');
                    sortBuilder.append(sortedByColumns[i]);
                    sortBuilder.append("+").append(ascending != null && ascending[i] ? "A" : "D");
                }
                builder.append(Uri.encode(sortBuilder.toString()));
            }
        }
        if (bounds != null) {
            final double[] coords = bounds.coords;
            if (coords != null && coords.length == 4) {
                // invert x/y to lat/lon for WFS
                final boolean dotDecimal = "0.1".contains(".");
                builder.append("&BBOX=")
                        .append(dotDecimal ? coords[1] : ParseUtils.formatDouble(coords[1])).append(",")
                        .append(dotDecimal ? coords[0] : ParseUtils.formatDouble(coords[0])).append(",")
                        .append(dotDecimal ? coords[3] : ParseUtils.formatDouble(coords[3])).append(",")
                        .append(dotDecimal ? coords[2] : ParseUtils.formatDouble(coords[2]))
                        .append(",EPSG:4326");
            }
        }
        if (filter != null && filter.terms.size() > 0) {
            builder.append("&Filter=").append(Uri.encode(FilterXml.buildFilterXml(filter.terms, filter.operators)));
        }
        return builder.toString();
    }

    /**
     * Keeps the selected column indices in their original order and drops the unselected ones.
     * The first ID column is always kept: in place when selected, otherwise moved to the front.
     *
     * @param fields full list of column descriptors
     * @param indices current order of field indices
     * @param ascending per field index, whether that field is selected
     * @return new short array with the kept field indices
     */
    public static short[] orderPropertyIndices(final Column[] fields, final short[] indices, final boolean[] ascending) {
        // ascending is indexed by field index, not by position in indices. Example: labels {A, ID,
        // B, C}, indices {0,1,2,3}, ascending {true,false,false,true} gives {1,0,3}. ID moves to
        // the front and B is dropped.
        final short[] dst = new short[indices.length];
        int count = 0, index = -1;
        boolean idPlaced = false;
        while (++index < dst.length) {
            final int next = indices[index];
            final Column field = fields[next];
            // Only the first ID-labelled column is treated specially. Later ID columns are kept or
            // dropped like any other field.
            if (!idPlaced && field.label.equalsIgnoreCase("ID")) {
                if (ascending[next]) dst[count] = (short) next;
                else {
                    // Shifts the kept entries one slot right to free slot 0. arraycopy copes with
                    // the overlapping ranges.
                    System.arraycopy(dst, 0, dst, 1, count);
                    dst[0] = (short) next;
                }
                idPlaced = true;
            } else if (ascending[next]) dst[count] = (short) next;
            else continue;
            count++;
        }
        // When every index is kept, the working array itself is returned.
        return (count != indices.length) ? Arrays.copyOf(dst, count) : dst;
    }
}
