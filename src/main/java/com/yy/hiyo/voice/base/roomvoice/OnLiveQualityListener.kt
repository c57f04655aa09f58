package com.yy.hiyo.voice.base.roomvoice

/** Network quality of [uid]'s live stream (engine quality level). */
interface OnLiveQualityListener {
    /**
     * SimpleWatcher passes 0 when the stream's uid is not a number, and only for the stream it
     * plays now.
     */
    fun onLiveQuality(uid: Long, quality: Int)
}
