// Replacement: common Kotlin extensions, small working version written for this module.
package com.yy.appbase.extensions

import android.view.View
import android.view.ViewGroup
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor

/** Simple class name; for an anonymous class the binary name after the package. */
private fun tagOf(obj: Any): String =
    obj.javaClass.simpleName.ifEmpty { obj.javaClass.name.substringAfterLast('.') }

fun Any.getTAG(): String = tagOf(this)

@JvmName("getTagOf")
fun getTAG(obj: Any): String = tagOf(obj)

val Any.TAG: String
    @JvmName("tagProperty") get() = tagOf(this)

/** The items formatted for logging, e.g. "[1, 2]". */
fun <T> Collection<T>.getList(): String = joinToString(", ", "[", "]")

/** Runs block on the main thread: at once when already there, else posted. */
fun onUi(block: () -> Unit) {
    if (YYTaskExecutor.isMainThread()) block() else YYTaskExecutor.postToMainThread(Runnable { block() })
}

fun View.removeSelfFromParent() {
    val p = parent as? ViewGroup ?: return
    try {
        p.removeView(this)
    } catch (e: Exception) {
        MLog.error("removeSelfFromParent", e)
        if (RuntimeContext.isLocalBuild()) throw e
    }
}
