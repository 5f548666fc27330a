// Stand-in for commons-lang3 StringUtils under its shrunk name d; hands on to commons-lang3.
package org.apache.a.a;

import org.apache.commons.lang3.StringUtils;

public final class d {
    private d() {
    }

    /** equals (null-safe) */
    public static boolean a(CharSequence s1, CharSequence s2) {
        return StringUtils.equals(s1, s2);
    }

    /** isBlank */
    public static boolean b(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    /** contains */
    public static boolean b(CharSequence s, CharSequence search) {
        return StringUtils.contains(s, search);
    }

    /** containsIgnoreCase */
    public static boolean c(CharSequence s, CharSequence search) {
        return StringUtils.containsIgnoreCase(s, search);
    }
}
