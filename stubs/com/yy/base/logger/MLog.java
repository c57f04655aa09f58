// Replacement: app logger, small working version written for this module.
package com.yy.base.logger;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/** Logs to android.util.Log; String.format is applied only when args are given. */
public final class MLog {
    private MLog() {
    }

    /** A tag that is not a String is logged under its class's simple name. */
    public static void info(Object tag, String fmt, Object... args) {
        Log.i(tagOf(tag), text(fmt, args));
    }

    public static void debug(String tag, String fmt, Object... args) {
        Log.d(tag, text(fmt, args));
    }

    public static void error(String tag, String fmt, Object... args) {
        Log.e(tag, text(fmt, args));
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag == null ? "null" : tag.getClass().getSimpleName();
    }

    private static String text(String fmt, Object[] args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            return fmt + " " + Arrays.toString(args);
        }
    }
}
