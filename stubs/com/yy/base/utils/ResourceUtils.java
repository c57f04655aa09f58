// Replacement: resource helper, small working version written for this module.
package com.yy.base.utils;

import android.content.Context;

import com.yy.base.env.RuntimeContext;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The string from the application context's resources; "" before a context is set. */
    public static String getString(int resId) {
        Context c = RuntimeContext.sApplicationContext;
        return c == null ? "" : c.getString(resId);
    }
}
