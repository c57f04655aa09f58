package com.yy.voice.mediav1impl.room

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEventHandler
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.callback.IStreamStatusListener
import com.yy.hiyo.voice.base.mediav1.protocal.WatchLiveStrategy
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.mediav1impl.watcher.IWatcherInfoFetcher
import com.yy.voice.mediav1impl.watcher.strategy.WatchLiveStrategyFactory
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import java.nio.charset.StandardCharsets
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService

/**
 * One live room [cid] on the shared [engine]: its live-room session, stream manager, watcher
 * manager, other-room voice, game sub-room handler and watch strategy (Personal: normal radio,
 * Official: lun-mic). Remote video events of the engine, while it is in this room, feed the stream
 * manager and the watchers.
 */
class MediaRoom internal constructor(
    val cid: String, context: Context, val engine: ThunderEngine, val myUid: Long,
    type: WatchLiveStrategyFactory.Type = WatchLiveStrategyFactory.Type.Personal,
    val listeners: MediaRoomListeners = MediaRoomListeners()
) : IMediaRoom, IMediaContact {
    /**
     * Each room logs under its own tag.
     */
    private val TAG = "MediaRoom_$cid"
    @Volatile private var watchView: ViewGroup? = null
    @Volatile private var watchCallback: OnNoMatchCodeRateCallback? = null
    /**
     * Once true, engine events, startWatch and setKind are ignored.
     */
    @Volatile private var destroyed = false
    override val data = MediaRoomData()
    val liveService: ILiveService = InnerMediaService.createLiveService(engine)
    override val streamManager = VoiceRoomStreamManager(cid, liveService, context, this)
    /**
     * The fetcher reads streamManager only when it is called, returning that uid's streams in
     * holder order.
     */
    override val watcherManager = VoiceRoomLiveManager(cid, liveService, context, this, engine, listeners,
        IWatcherInfoFetcher { uid -> streamManager.streamHolder.streams.filter { it.uid == uid } }
    ) { lower -> changeCodeRate(lower, watchCallback) }
    val voiceManager = VoiceRoomVoiceManager(cid, liveService, context, this)
    val gameVoiceRoomHandler = GameVoiceRoomHandler(cid, liveService, voiceManager)
    private var kind = type
    /** The watch strategy of the room's kind ([setKind]). */
    var strategy: WatchLiveStrategy = WatchLiveStrategyFactory.getStrategy(type, this)
        private set

    /** An app's room: [official] watches as an official room (lun-mic), else as a personal one. */
    constructor(cid: String, context: Context, engine: ThunderEngine, myUid: Long, official: Boolean) :
        this(cid, context, engine, myUid, if (official) WatchLiveStrategyFactory.Type.Official else WatchLiveStrategyFactory.Type.Personal)

    /**
     * The engine is shared, so its events can belong to another room; inRoom drops those and all
     * events after destroy.
     */
    private val engineHandler = object : ThunderEventHandler() {
        override fun onRemoteVideoStopped(uid: String?, stop: Boolean) {
            if (uid == null || !inRoom()) return
            // A resumed video announces the uid's single engine stream again.
            if (stop) streamManager.onThunderVideoStopped(uid)
            else streamManager.onThunderStreamReady(uid, listOf(StreamInfoUtil.createThunderStreamInfo(uid)))
        }

        override fun onRemoteVideoTrans(uid: String?, transIds: IntArray?) {
            if (uid == null || transIds == null || !inRoom()) return
            // Each transcode id becomes its own stream; VideoUtils maps id n to the n-th code
            // rate.
            streamManager.onThunderStreamReady(uid, transIds.map { StreamInfoUtil.createThunderTransStreamInfo(uid, it) })
        }

        override fun onRemoteVideoPlay(uid: String?, width: Int, height: Int, elapsed: Int) {
            if (uid != null && inRoom()) watcherManager.onRemoteVideoPlay(uid, width, height)
        }
    }

    /** Hands the room's stream changes to [strategy]; a watched line that then left with none taking over stops. */
    private val streamListener = object : IStreamStatusListener {
        override fun onStreamArrive(holder: StreamHolder, added: List<StreamInfo>, type: StreamType) =
            strategy.onStreamArrive(holder, added, type)

        // stopLostLine runs after the strategy has taken in the change, so it judges against the
        // new line set.
        override fun onStreamLeave(holder: StreamHolder, removed: List<StreamInfo>, type: StreamType) {
            strategy.onStreamLeave(holder, removed, type)
            strategy.stopLostLine(holder)
        }

        override fun onNoStream(holder: StreamHolder, type: StreamType) {
            strategy.onNoStream(holder, type)
            strategy.stopLostLine(holder)
        }
    }

    /**
     * Registered last, once every manager exists, because the handler and listener use them.
     */
    init {
        streamManager.addStreamListener(streamListener)
        engine.addEventHandler(engineHandler)
    }

    /** Watches as a room of kind [type] from now on: the old strategy stops; a watch goes on in the new one. */
    internal fun setKind(type: WatchLiveStrategyFactory.Type) {
        // The same kind keeps the running strategy; after destroy none is created.
        if (type == kind || destroyed) return
        kind = type
        strategy.stop()
        strategy = WatchLiveStrategyFactory.getStrategy(type, this)
        // Only an active watch (a held view) restarts in the new strategy, with the saved uid and
        // code rate.
        watchView?.let {
            strategy.updateWatchUid(data.anchorUid)
            strategy.startWatchVideo(data.anchorUid, data.codeRate, it, watchCallback, false)
        }
    }

    /**
     * The engine must be in this cid, not just any room.
     */
    private fun inRoom() = !destroyed && engine.roomName == cid

    private val services get() = listOf(streamManager, watcherManager, voiceManager)

    /** Joins the room as [myUid]; the managers record the join state. */
    fun join(token: ByteArray?, callback: IDataCallback<IChannelService.EnterChannelResult>?) {
        MLog.info(TAG, "join uid:$myUid")
        // Managers see the joining state before the request, so no result can come before it.
        services.forEach { it.onJoining() }
        // ISO-8859-1 maps each byte to one char, so any token bytes survive as a string.
        liveService.joinRoom(myUid, myUid.toString(), cid, token = token?.let { String(it, StandardCharsets.ISO_8859_1) },
            callback = object : IDataCallback<IChannelService.EnterChannelResult> {
                override fun onDataLoaded(result: IChannelService.EnterChannelResult) {
                    // Managers learn the result before the caller's callback runs.
                    services.forEach { it.onJoinSuccess() }
                    callback?.onDataLoaded(result)
                }

                override fun onDataNotAvailable(errorCode: Int, desc: String) {
                    services.forEach { it.onJoinFail(errorCode, desc) }
                    callback?.onDataNotAvailable(errorCode, desc)
                }
            })
    }

    /** Watches the room owner [uid] in [view] (a ViewGroup) at [codeRate]. */
    fun startWatch(view: View, uid: Long, codeRate: String, callback: OnNoMatchCodeRateCallback?) {
        // Anything but a ViewGroup is refused, since players are added into it.
        val container = view as? ViewGroup
        if (container == null || destroyed) {
            MLog.error(TAG, "startWatch needs a ViewGroup: $view, destroyed:$destroyed")
            return
        }
        // Saved so that setKind and changeCodeRate can restart the watch.
        data.anchorUid = uid
        data.codeRate = codeRate
        watchView = container
        watchCallback = callback
        strategy.updateWatchUid(uid)
        strategy.startWatchVideo(uid, codeRate, container, callback, false)
    }

    fun stopWatch(uid: Long) {
        // With no view held, later changeCodeRate calls only store the rate.
        watchView = null
        watchCallback = null
        strategy.stopWatchVideo(uid)
    }

    /** Picks the watched uid's line again for [codeRate]; only remembered when nothing is watched. */
    fun changeCodeRate(codeRate: String, callback: OnNoMatchCodeRateCallback?) {
        data.codeRate = codeRate
        val container = watchView ?: return
        watchCallback = callback
        // Clearing curStream makes the strategy pick a line again instead of keeping the current
        // one.
        strategy.curStream = null
        strategy.startWatchVideo(strategy.mWatchUid, codeRate, container, callback, false)
    }

    fun setVideoMode(videoMode: Boolean) {
        data.isVideoMode = videoMode
        streamManager.bizChangeToVideoMode(videoMode)
        strategy.bizChangeToVideoMode(videoMode)
    }

    /** Moves the watch of [uid] into [view]. */
    fun reusePlay(view: View, uid: Long) {
        // Keeps the saved code rate and callback; a view that is not a ViewGroup does nothing.
        val container = view as? ViewGroup ?: return
        watchView = container
        strategy.startWatchVideo(uid, data.codeRate, container, watchCallback, false)
    }

    fun isWatching(): Boolean = strategy.isPLaying

    /**
     * A chosen line that is not playing yet counts as none.
     */
    fun getWatchingStream(): StreamInfo? = strategy.curStream?.takeIf { strategy.isPLaying }

    /** Stops watching, leaves the room's rooms and other-room voice, and releases its session. */
    fun destroy() {
        if (destroyed) return
        // Set first so that engine events arriving during teardown are dropped.
        destroyed = true
        MLog.info(TAG, "destroy")
        // The event handler and stream listener go before the managers are destroyed, so nothing
        // feeds them afterwards.
        engine.removeEventHandler(engineHandler)
        strategy.stop()
        streamManager.removeStreamListener(streamListener)
        voiceManager.unsubscribeAllOtherRoomVoice()
        services.forEach { it.onDestroy() }
        // The session is released last, after everything using it has stopped.
        InnerMediaService.releaseLiveService(liveService)
    }
}
