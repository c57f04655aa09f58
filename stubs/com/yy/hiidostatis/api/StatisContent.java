// Replacement: statistics record, small working version written for this module.
package com.yy.hiidostatis.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ordered statistics fields; a later put of the same key replaces the value in place. */
public class StatisContent {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public synchronized void put(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void put(String key, int value) {
        fields.put(key, String.valueOf(value));
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    @Override
    public synchronized String toString() {
        return fields.toString();
    }
}
