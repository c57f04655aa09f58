/*
 * Plays one stream of a uid at a time. startWatchLive either moves the same stream to a new view
 * or stops the old stream and renders the new one, moving the state to LOADING. A first frame,
 * from a CDN line listener or from the engine through onThunderFirstFrame, moves the state to
 * PLAYING once. It then sends stats and notifies the watcher callback and remote-video listeners.
 * stopWatchLive unbinds the view and reports a stop only if playback had begun. Lag and quality
 * events are checked against the current stream by identity.
 */
package com.yy.voice.mediav1impl.watcher

import android.view.View
import android.view.ViewGroup
import com.thunder.livesdk.ThunderEngine
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.State
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.VideoUtils
import com.yy.voice.mediav1impl.room.IMediaContact
import com.yy.voice.mediav1impl.room.MediaRoomListeners
import com.yy.voice.yyvoicemanager.VoiceStat
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import tv.athena.live.base.manager.ILinePlayerListener

/**
 * Plays one uid's stream into a view group: a CDN line through the live SDK's player, an engine
 * stream through the engine's remote view. Its first frame marks it PLAYING and is reported; a
 * lagging line asks [MediaRoomListeners.lowerCodeRateFetcher] for a lower code rate ([onLowerCodeRate]).
 */
class SimpleWatcher(
    cid: String, liveService: ILiveService, watcherState: StateContainer, contact: IMediaContact,
    private val engine: ThunderEngine,
    private val listeners: MediaRoomListeners,
    private val onLowerCodeRate: (String) -> Unit
) : AbsSimpleWatcher(cid, liveService, watcherState, contact) {
    private val TAG = "SimpleWatcher_$cid"
    /** The stream loading or playing now, null when stopped. */
    @Volatile var stream: StreamInfo? = null
        private set
    /**
     * The view group the current stream renders in. On reuse it tells whether the stream has to
     * move.
     */
    @Volatile private var view: ViewGroup? = null
    @Volatile private var from = From.NORMAL

    /**
     * Bound to the stream it was made for. Events from a line that has since been replaced fail
     * the s === stream checks and are dropped.
     */
    private inner class LineListener(val s: StreamInfo) : ILinePlayerListener {
        override fun onFirstFrame(width: Int, height: Int) = onFirstFrame(s, width, height)
        override fun onLag() = onLag(s)
        override fun onQuality(quality: Int) {
            if (s === stream) listeners.qualityListeners.forEach { it.onLiveQuality(uidOf(s), quality) }
        }
    }

    /** The same stream moves to [vg] and keeps playing; another one replaces the current one. */
    @Synchronized
    override fun startWatchLive(vg: ViewGroup, stream: StreamInfo, config: WatchLiveConfig?) {
        val old = this.stream
        val oldView = view
        mWatcherConfig = config
        from = config?.from ?: From.NORMAL
        mIsPreLoading = from == From.SWIPE_LIST_PREVIEW
        // Reuse needs an equal stream and a view. Example: the same CDN stream asked for in a new
        // view group renders there first, then the line in the old view stops. The state and stats
        // are left untouched, although config and from are updated.
        if (old != null && old == stream && oldView != null) {
            MLog.info(TAG, "reuse $stream in $vg")
            if (oldView !== vg) {
                view = vg
                render(old, vg)
                if (old is CdnStreamInfo) InnerMediaService.stopCdnLine(liveService, oldView)
            }
            return
        }
        // A different stream first stops the old one, which reports onVideoStop if it had reached
        // PLAYING.
        if (old != null) stopWatchLive()
        super.startWatchLive(vg, stream, config)
        MLog.info(TAG, "startWatchLive $stream from:$from")
        this.stream = stream
        view = vg
        watcherState.state = State.LOADING
        // Only normal watches are counted for the watch-start stat; previews are not.
        if (from == From.NORMAL) VoiceStat.onStartWatchLive(cid, System.currentTimeMillis())
        // A failed render is only logged, and the state stays LOADING.
        if (!render(stream, vg)) MLog.error(TAG, "startWatchLive can not play $stream")
    }

    @Synchronized
    override fun stopWatchLive() {
        // With no stream there is nothing to stop, so a second call returns here.
        val s = stream ?: return
        val v = view
        MLog.info(TAG, "stopWatchLive $s")
        stream = null
        view = null
        mHasStartWatchLive = false
        mIsPreLoading = false
        if (v != null) {
            if (s is CdnStreamInfo) InnerMediaService.stopCdnLine(liveService, v)
            else if (engine.getRemoteVideoView(s.uid) === v) engine.setRemoteVideoView(s.uid, null)
        }
        // The stop is reported only after a first frame has marked it PLAYING.
        val played = watcherState.state == State.PLAYING
        watcherState.state = State.STOPPED
        if (played) mWatcherCallback?.onVideoStop(s)
    }

    override fun getWatchingView(): View? = view

    /** The engine rendered the first frame of [uid]'s video. */
    fun onThunderFirstFrame(uid: String, width: Int, height: Int) {
        val s = stream ?: return
        // Engine first frames count only for an engine stream of the same uid. CDN first frames
        // come through LineListener.
        if (s !is CdnStreamInfo && s.uid == uid) onFirstFrame(s, width, height)
    }

    private fun render(s: StreamInfo, vg: ViewGroup): Boolean =
        if (s is CdnStreamInfo) InnerMediaService.playCdnLine(liveService, s.lineStreamInfo, vg, LineListener(s))
        else engine.setRemoteVideoView(s.uid, vg) == 0

    private fun onFirstFrame(s: StreamInfo, width: Int, height: Int) {
        synchronized(this) {
            // A replaced stream, or a first frame after mHasVideoPlayed is set, is ignored.
            // Reports run outside the lock.
            if (s !== stream || mHasVideoPlayed) return
            onVideoPlayed(watcherState)
            watcherState.state = State.PLAYING
        }
        val uid = uidOf(s)
        val cost = mVideoPlayedTs - mStartLiveTs
        // Empty for normal watches; otherwise the lowercased enum name, for example
        // "swipe_list_preview" for From.SWIPE_LIST_PREVIEW.
        val fromName = if (from == From.NORMAL) "" else from.name.lowercase()
        MLog.info(TAG, "first frame $s ${width}x$height cost:$cost")
        if (s is CdnStreamInfo) VoiceStat.onCdnLoadSuccess("0", fromName, cost)
        else VoiceStat.onWatchBroadcastLiveSuccess("0", fromName, cost)
        if (from == From.NORMAL) {
            VoiceStat.onFirstRemoteVideoPlay(cid, System.currentTimeMillis())
            // Takes the uid's highest known code rate, where unknown ranks -1. Example: 480p, 720p
            // and "" give 720p. With no streams from the fetcher, the played code rate is used.
            val highest = mInfoFetcher?.getStreams(s.uid).orEmpty().maxByOrNull { VideoUtils.rankOf(it.codeRate) }
            VoiceStat.reportWatchQuality(contact.data.codeRate, s.codeRate, highest?.codeRate ?: s.codeRate)
        }
        mWatcherCallback?.onVideoPlay(s)
        listeners.remoteVideoCallbacks.forEach { it.onRemoteVideoStats(uid, width, height) }
    }

    private fun onLag(s: StreamInfo) {
        if (s !== stream) return
        MLog.info(TAG, "lag $s")
        listeners.lagCallbacks.forEach { it.onLag(uidOf(s)) }
        // Lag listeners hear every lag, but only normal watches ask for a lower code rate.
        // Example: 720p lags and the fetcher returns "480p", so onLowerCodeRate("480p") is called;
        // in MediaRoom this becomes changeCodeRate.
        if (from != From.NORMAL) return
        val lower = listeners.lowerCodeRateFetcher?.getLowerCodeRate(s.codeRate)
        if (!lower.isNullOrEmpty() && lower != s.codeRate) onLowerCodeRate(lower)
    }

    /**
     * A uid that is not a number is reported as 0.
     */
    private fun uidOf(s: StreamInfo) = s.uid.toLongOrNull() ?: 0L
}
