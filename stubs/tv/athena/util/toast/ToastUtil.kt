// Stand-in: the live-room SDK's toast helper; plain, drivable, not the real SDK.
package tv.athena.util.toast

import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every toast text it was asked to show, in order. */
object ToastUtil {
    val shown: MutableList<String> = CopyOnWriteArrayList()

    fun showToast(text: String, duration: Int) {
        shown.add(text)
    }
}
