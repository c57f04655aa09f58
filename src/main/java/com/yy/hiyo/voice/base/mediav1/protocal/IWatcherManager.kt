package com.yy.hiyo.voice.base.mediav1.protocal

import android.view.View
import android.view.ViewGroup
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.voice.mediav1impl.watcher.ISimpleWatcher

/** Plays a room's streams into views. */
interface IWatcherManager {
    /** Plays [stream] inside [container], replacing what was playing there. */
    fun watchLive(stream: StreamInfo, container: ViewGroup, from: From)

    /** Starts loading [stream] without showing it. */
    fun preLoadStream(stream: StreamInfo)

    /** Shows a preloaded CDN line in full. */
    fun preWatchCdnLive(stream: CdnStreamInfo)

    /** The view a preview plays into, if any. */
    fun getPreVideoView(): View?

    fun getCurrentWatchingLive(): ISimpleWatcher?

    /** Stops playing the stream of [uid]. */
    fun stopWatchLive(uid: String)
}
