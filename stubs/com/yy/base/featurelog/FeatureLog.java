// Replacement: feature-tagged logger, small working version written for this module.
package com.yy.base.featurelog;

import android.util.Log;

public final class FeatureLog {
    private FeatureLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
