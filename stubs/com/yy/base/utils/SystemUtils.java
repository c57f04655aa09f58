// Replacement: build/system helper, small working version written for this module.
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public final class SystemUtils {
    private SystemUtils() {
    }

    /** Environment settings are shown in debuggable builds only. */
    public static boolean isShowEnvSetting() {
        return RuntimeContext.sIsDebuggable;
    }
}
