/*
 * Holds the shared bookkeeping for a simple watcher: subclasses set the cid, context, callback and
 * info fetcher here, and this class records when watching starts and when video first plays.
 * startWatchLive marks a watch as started and clears the played flag, onVideoPlayed sets it with a
 * timestamp, and onDestroy stops watching. Playing status comes from the shared state container,
 * not from these flags.
 */
package com.yy.voice.mediav1impl.watcher

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import com.yy.appbase.extensions.getTAG
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.bean.State
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.callback.IWatcherCallback
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.room.IMediaContact

abstract class AbsSimpleWatcher(val cid: String,
                                var liveService: ILiveService,
                                var watcherState: StateContainer,
                                val contact: IMediaContact
) : ISimpleWatcher {

    protected var mCid: String = ""
    protected var mWatcherConfig: WatchLiveConfig? = null
    protected var mContext: Context? = null
    protected var mPreViewVideoGroup: ViewGroup? = null
    protected var mIsPreLoading: Boolean = false
    protected var mHasStartWatchLive = false
    protected var mHasVideoPlayed = false
    /**
     * Zero means no watch has started; once set it keeps the first start time across later
     * startWatchLive calls.
     */
    protected var mStartLiveTs = 0L
    protected var mVideoPlayedTs = 0L

    fun setCid(cid: String) {
        mCid = cid
    }

    override fun onDestroy() {
        MLog.info(this.getTAG(), "onDestroy")
        stopWatchLive()
    }

    fun setContext(context: Context) {
        mContext = context
    }

    fun isPreLoading(): Boolean {
        return mIsPreLoading
    }

    open fun setPreviewTotalShow() {
    }

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean {
        // Reads the shared container, so it reflects whichever component last changed its state.
        return watcherState.state == State.PLAYING
    }

    protected var mInfoFetcher: IWatcherInfoFetcher? = null
    protected var mWatcherCallback: IWatcherCallback? = null

    open fun setWatcherCallback(callback: IWatcherCallback?) {
        mWatcherCallback = callback
    }

    override fun startWatchLive(vg: ViewGroup, stream: StreamInfo, config: WatchLiveConfig?) {
        mHasStartWatchLive = true
        // Each new watch resets this so onVideoPlayed marks the first frame of the current stream.
        mHasVideoPlayed = false
        if (mStartLiveTs == 0L) {
            mStartLiveTs = SystemClock.elapsedRealtime()
        }
    }

    protected fun onVideoPlayed(watchState: StateContainer) {
        mHasVideoPlayed = true
        // Taken from the same elapsedRealtime clock as the start time, so the difference gives the
        // time until video played.
        mVideoPlayedTs = SystemClock.elapsedRealtime()
    }

    override fun setWatcherInfoFetcher(fetcher: IWatcherInfoFetcher?) {
        mInfoFetcher = fetcher
    }

}
