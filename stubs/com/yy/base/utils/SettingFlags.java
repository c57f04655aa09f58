// Replacement: developer setting flags, small working version written for this module.
package com.yy.base.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory flags; a getter returns its default while the key is unset or of another type. */
public final class SettingFlags {
    private static final Map<String, Object> FLAGS = new ConcurrentHashMap<>();

    private SettingFlags() {
    }

    /** Sets (or, with null, clears) a flag. */
    public static void put(String key, Object value) {
        if (value == null) {
            FLAGS.remove(key);
        } else {
            FLAGS.put(key, value);
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        Object v = FLAGS.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public static int getIntValue(String key, int def) {
        Object v = FLAGS.get(key);
        return v instanceof Integer ? (Integer) v : def;
    }
}
