// Stand-in for commons-lang3 ArrayUtils under its shrunk name a_2; hands on to commons-lang3.
package org.apache.a.a;

import org.apache.commons.lang3.ArrayUtils;

public final class a_2 {
    private a_2() {
    }

    /** indexOf, -1 when absent */
    public static int a(Object[] array, Object value) {
        return ArrayUtils.indexOf(array, value);
    }

    /** contains */
    public static boolean b(Object[] array, Object value) {
        return ArrayUtils.contains(array, value);
    }
}
