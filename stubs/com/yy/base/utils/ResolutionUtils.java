// Replacement: screen size and dp helpers, small working version written for this module.
package com.yy.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.yy.base.env.RuntimeContext;

/** Reads the display metrics of the given (or application) context, else of the system resources. */
public final class ResolutionUtils {
    private ResolutionUtils() {
    }

    public static int getScreenWidth() {
        return getScreenWidth(RuntimeContext.sApplicationContext);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight() {
        return metrics(RuntimeContext.sApplicationContext).heightPixels;
    }

    public static int dip2Px(float dp) {
        return (int) (dp * metrics(RuntimeContext.sApplicationContext).density + 0.5f);
    }

    static DisplayMetrics metrics(Context context) {
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
    }
}
