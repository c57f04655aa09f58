package com.yy.hiyo.voice.base.mediav1.callback

import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

/** A watcher's video started showing frames, or stopped. */
interface IWatcherCallback {
    /**
     * Gets the stream, so one callback can serve several watchers.
     */
    fun onVideoPlay(stream: StreamInfo)
    fun onVideoStop(stream: StreamInfo)
}
