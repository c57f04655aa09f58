package com.yy.voice.mediav1impl.watcher

import android.view.View
import android.view.ViewGroup
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

/** Plays one stream (CDN line or engine video) inside a view group. */
interface ISimpleWatcher {
    /**
     * SimpleWatcher moves an equal stream that is already playing into the new view instead of
     * restarting it.
     */
    fun startWatchLive(vg: ViewGroup, stream: StreamInfo, config: WatchLiveConfig?)
    /**
     * Does nothing when nothing plays.
     */
    fun stopWatchLive()
    fun onDestroy()
    fun setWatcherInfoFetcher(fetcher: IWatcherInfoFetcher?)
    /** The view group the stream plays in, null when stopped. */
    fun getWatchingView(): View?
}
