// Stand-in for commons-lang3 StringEscapeUtils under its shrunk name c; hands on to commons-lang3.
package org.apache.a.a;

import org.apache.commons.lang3.StringEscapeUtils;

public final class c {
    private c() {
    }

    /** escapeXml10 */
    @SuppressWarnings("deprecation")
    public static String a(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
