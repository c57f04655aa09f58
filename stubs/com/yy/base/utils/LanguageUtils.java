// Replacement: locale helper, small working version written for this module.
package com.yy.base.utils;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public final class LanguageUtils {
    private LanguageUtils() {
    }

    /** True when the default locale is written right to left. */
    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
