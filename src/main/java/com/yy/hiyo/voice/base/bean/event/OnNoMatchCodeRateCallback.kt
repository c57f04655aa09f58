package com.yy.hiyo.voice.base.bean.event

/** Told which line was chosen when watching (a short debug text; the name keeps its spelling). */
interface OnNoMatchCodeRateCallback {
    /**
     * WatchLiveStrategy sends this only in debuggable builds, as getDebugStreamInfo text.
     */
    fun codeRadeChangeInfo(info: String)
}
