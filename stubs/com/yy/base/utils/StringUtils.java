// Replacement: string helpers, small working version written for this module.
package com.yy.base.utils;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Null-safe equality. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equal(String a, String b) {
        return equals(a, b);
    }

    public static String format(String fmt, Object... args) {
        return String.format(Locale.US, fmt, args);
    }
}
