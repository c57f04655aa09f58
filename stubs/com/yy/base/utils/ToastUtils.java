// Replacement: toast helper, small working version written for this module.
package com.yy.base.utils;

import android.content.Context;
import android.widget.Toast;

import com.yy.base.taskexecutor.YYTaskExecutor;

/** Shows a Toast on the main thread; nothing happens without a context. */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            showToast(context, context.getString(resId), duration);
        }
    }

    public static void showToast(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        Runnable show = () -> Toast.makeText(context, msg, duration).show();
        if (YYTaskExecutor.isMainThread()) {
            show.run();
        } else {
            YYTaskExecutor.postToMainThread(show);
        }
    }
}
