/*
 * Keeps one SimpleWatcher per uid string for a room. watchLive reuses or creates the uid's
 * watcher, starts it in the given container and makes it current. stopWatchLive removes and stops
 * a watcher, and onRemoteVideoPlay hands engine first frames to the matching one. Swipe-list
 * previews take the same path into one shared player view. Every watcher reports play and stop
 * through watcherCallback to the shared LiveCallbacks.
 */
package com.yy.voice.mediav1impl.room

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.StateContainer
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.callback.IWatcherCallback
import com.yy.hiyo.voice.base.mediav1.protocal.IWatcherManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.watcher.ISimpleWatcher
import com.yy.voice.mediav1impl.watcher.IWatcherInfoFetcher
import com.yy.voice.mediav1impl.watcher.SimpleWatcher
import com.yy.voice.mediav1impl.watcher.WatchLiveConfig
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import java.util.concurrent.ConcurrentHashMap

/**
 * The room's IWatcherManager: one [SimpleWatcher] per watched uid. Watchers report play/stop to
 * the [listeners]' LiveCallbacks; a lagging line's lower code rate goes to [onLowerCodeRate].
 */
class VoiceRoomLiveManager(
    private val cid: String, private val liveService: ILiveService, context: Context, contact: IMediaContact,
    private val engine: ThunderEngine,
    private val listeners: MediaRoomListeners,
    private val infoFetcher: IWatcherInfoFetcher?,
    private val onLowerCodeRate: (String) -> Unit
) : BaseMediaService(context, contact), IWatcherManager {
    private val TAG = "VoiceRoomLiveManager_$cid"
    /**
     * Keyed by StreamInfo.uid, so a uid has at most one watcher here. Watching another stream of
     * the same uid goes to that watcher, which replaces its old stream.
     */
    private val watchers = ConcurrentHashMap<String, SimpleWatcher>()
    @Volatile private var current: SimpleWatcher? = null
    /**
     * Built on first use by a preview or by getPreVideoView. Every preview renders into this same
     * view.
     */
    private val preVideoView by lazy { ThunderPlayerView(context) }

    private val watcherCallback = object : IWatcherCallback {
        override fun onVideoPlay(stream: StreamInfo) {
            // A uid that is not a number is not reported to the LiveCallbacks.
            val uid = stream.uid.toLongOrNull() ?: return
            listeners.liveCallbacks.forEach { it.onVideoPlay(uid) }
        }

        override fun onVideoStop(stream: StreamInfo) {
            val uid = stream.uid.toLongOrNull() ?: return
            listeners.liveCallbacks.forEach { it.onVideoStop(uid) }
        }
    }

    fun getLiveService(): ILiveService = liveService

    override fun watchLive(stream: StreamInfo, container: ViewGroup, from: From) {
        // After destroy nothing new is watched, so the cleared map stays empty.
        if (isDestroy()) return
        MLog.info(TAG, "watchLive $stream from:$from")
        // The setters run only when the watcher is created. An existing watcher keeps its callback
        // and fetcher.
        val watcher = watchers.getOrPut(stream.uid) {
            SimpleWatcher(cid, liveService, StateContainer(), contact, engine, listeners, onLowerCodeRate).apply {
                setCid(cid)
                setContext(context)
                setWatcherCallback(watcherCallback)
                setWatcherInfoFetcher(infoFetcher)
            }
        }
        watcher.startWatchLive(container, stream, WatchLiveConfig(from))
        // Becomes the last started watcher. A watcher that was current before keeps playing until
        // it is stopped.
        current = watcher
    }

    override fun preLoadStream(stream: StreamInfo) {
        MLog.info(TAG, "preLoadStream $stream")
        // Only CDN lines are preloaded; other streams are only logged.
        if (stream is CdnStreamInfo) InnerMediaService.preloadCdnLine(liveService, stream.lineStreamInfo)
    }

    override fun preWatchCdnLive(stream: CdnStreamInfo) {
        watchLive(stream, preVideoView, From.SWIPE_LIST_PREVIEW)
    }

    override fun getPreVideoView(): View? = preVideoView

    override fun getCurrentWatchingLive(): ISimpleWatcher? = current

    override fun stopWatchLive(uid: String) {
        val watcher = watchers.remove(uid) ?: return
        MLog.info(TAG, "stopWatchLive $uid")
        // current is cleared only when it is this watcher, so stopping another uid leaves the
        // current watch as it is.
        if (current === watcher) current = null
        watcher.stopWatchLive()
    }

    /** The engine rendered [uid]'s first frame. */
    fun onRemoteVideoPlay(uid: String, width: Int, height: Int) {
        // A first frame for a uid with no watcher is ignored.
        watchers[uid]?.onThunderFirstFrame(uid, width, height)
    }

    /**
     * Each watcher is destroyed before the map and current are cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        watchers.values.forEach { it.onDestroy() }
        watchers.clear()
        current = null
    }
}
