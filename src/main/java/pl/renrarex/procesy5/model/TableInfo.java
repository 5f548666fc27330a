/*
 * Describes one table: its key, names, title, description, comment, source and an Envelope. The
 * short constructor stores the given names as they are and leaves the rest null. The full
 * constructor requires a non-empty full name and splits it into schema and short name.
 */
package pl.renrarex.procesy5.model;

import android.text.TextUtils;

import pl.renrarex.procesy5.geo.Envelope;

/**
 * Immutable container for table info.
 *
 * The full name has the form schema:name; the schema part is optional.
 */
public final class TableInfo {

    public final String title,
            key,
            fullName,
            shortName,
            source,
            description,
            comment,
            schema;

    /** Empty string means no alias. */
    public final String alias;

    public final Envelope sourceInfo;

    public TableInfo(String key, String fullName, String shortName, String alias) {
        this.key = key;
        this.fullName = fullName;
        this.shortName = shortName;
        this.alias = alias;
        this.title = null;
        this.schema = null;
        this.description = null;
        this.comment = null;
        this.source = null;
        this.sourceInfo = null;
    }

    public TableInfo(String key, String title, String fullName, String alias, String description, String comment, String source, Envelope sourceInfo) {
        if (TextUtils.isEmpty(fullName))
            throw new IllegalArgumentException("Table must have full name.");

        this.key = key;
        this.title = title;
        this.fullName = fullName;

        // Splits at the last colon, so "a:b:t" gives schema "a:b" and short name "t"; a name
        // without a colon gets an empty schema.
        final int pos = fullName.lastIndexOf(':');
        if (pos < 0) {
            schema = "";
            shortName = fullName;
        } else {
            schema = fullName.substring(0, pos);
            shortName = fullName.substring(pos + 1);
        }

        this.alias = alias == null ? "" : alias;
        this.description = description;
        this.comment = comment;
        this.source = source;
        this.sourceInfo = sourceInfo;
    }

    public String getDisplayName() {
        // A non-empty alias wins; otherwise the short name is used, and a null short name,
        // possible only from the short constructor, gives an empty string.
        return TextUtils.isEmpty(alias) ? shortName == null ? "" : shortName : alias;
    }

}
