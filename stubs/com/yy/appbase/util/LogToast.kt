// Replacement: log-and-toast helper, small working version written for this module.
package com.yy.appbase.util

import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.utils.ToastUtils

/** Logs under the tag; debuggable builds also show the message as a toast. */
class LogToast(private val tag: String) {
    fun logInfoToast(msg: String) {
        MLog.info(tag, msg)
        toast(msg)
    }

    fun logErrorToast(msg: String) {
        MLog.error(tag, msg)
        toast(msg)
    }

    private fun toast(msg: String) {
        if (RuntimeContext.sIsDebuggable) ToastUtils.showToast(RuntimeContext.sApplicationContext, "$tag: $msg", 0)
    }
}
