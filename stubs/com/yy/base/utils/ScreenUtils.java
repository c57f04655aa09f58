// Replacement: screen metrics singleton, small working version written for this module.
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;

public final class ScreenUtils {
    private static final ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    /** Current display width in pixels. */
    public int getWidthPixels() {
        return ResolutionUtils.metrics(RuntimeContext.sApplicationContext).widthPixels;
    }
}
