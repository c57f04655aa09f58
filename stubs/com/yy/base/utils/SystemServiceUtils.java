// Replacement: system service helper, small working version written for this module.
package com.yy.base.utils;

import android.content.Context;
import android.os.Vibrator;

public final class SystemServiceUtils {
    private SystemServiceUtils() {
    }

    public static Vibrator getVibrator(Context context) {
        return context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
