package com.yy.hiyo.voice.base.mediav1.callback

import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamType

/** Changes of a room's streams; [holder] already reflects each change when it is reported. */
interface IStreamStatusListener {
    /** No stream of [type] is left. */
    fun onNoStream(holder: StreamHolder, type: StreamType)

    /**
     * The base WatchLiveStrategy ignores arrivals; its subclasses choose which to open.
     */
    fun onStreamArrive(holder: StreamHolder, added: List<StreamInfo>, type: StreamType)

    /**
     * WatchLiveStrategy matches removed against its current line with equals.
     */
    fun onStreamLeave(holder: StreamHolder, removed: List<StreamInfo>, type: StreamType)
}
