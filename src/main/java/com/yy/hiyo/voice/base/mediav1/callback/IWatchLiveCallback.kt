package com.yy.hiyo.voice.base.mediav1.callback

import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

/** A room has a stream that can be watched. */
interface IWatchLiveCallback {
    /**
     * Handed over through setWatchLiveCallback, which takes an Object.
     */
    fun onStreamReady(stream: StreamInfo)
}
