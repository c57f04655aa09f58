package com.yy.hiyo.voice.base.channelvoice

/** Watching another user's video started or stopped. */
interface OnWatchStateListener {
    /**
     * Passed, nullable, to watchOtherAnchorVideo and the link-video calls.
     */
    fun onWatchStart(uid: Long)
    fun onWatchStop(uid: Long)
}
