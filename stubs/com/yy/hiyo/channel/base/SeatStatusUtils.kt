// Replacement: the channel module's seat-status helpers, small working version written for this module.
package com.yy.hiyo.channel.base

/** A seat status is a bit set: [MIC_FORBIDDEN] is set by an admin, [MIC_CLOSE] by the user. */
object SeatStatusUtils {
    const val MIC_FORBIDDEN = 1
    const val MIC_CLOSE = 1 shl 1

    @JvmStatic
    fun isMicForbidden(status: Int): Boolean = status and MIC_FORBIDDEN != 0

    @JvmStatic
    fun isMicClose(status: Int): Boolean = status and MIC_CLOSE != 0
}
