/*
 * Wraps one ThunderEngine and keeps the in-room state that resetThunderEngine needs to rebuild the
 * engine and rejoin: channel, uid, join flag, token, scene, room kind and published audio sources.
 * Plain rooms are joined directly on the engine. Live rooms go through a MediaRoom, whose
 * liveService takes precedence over the engine for token, scene, room mode and media mode. Engine
 * events arrive on one ThunderEventHandler and are forwarded to registered callbacks, the
 * UI-facing ones through a main-thread post. Media extra info is resent on a main-thread tick for
 * each active biz code, and link-mic and other-anchor state keeps the listeners that remote video
 * play/stop events are routed to.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEventHandler
import com.yy.appbase.account.AccountUtil
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.CompressorParam
import com.yy.hiyo.voice.base.bean.KtvAudioEffect
import com.yy.hiyo.voice.base.bean.LimterParam
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.LiveStreamBean
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.ReverbExParameter
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.mediav1impl.room.MediaRoom
import com.yy.voice.mediav1impl.room.MediaRoomListeners
import com.yy.voice.mediav1impl.room.ThunderhLogCallback
import com.yy.voice.mediav1impl.watcher.strategy.WatchLiveStrategyFactory
import com.yy.voice.yyvoicemanager.VoiceStat
import com.yy.voice.yyvoicemanager.maskservice.MaskService
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.MultiVideoWatcher
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult

/**
 * The voice service over the real-time engine: every call does its work on [engine] (a live room's
 * watch calls go through its [MediaRoom]) and keeps what VoiceManager reads back.
 * Media extra info is sent as a 4-byte big-endian biz code followed by the data.
 */
internal class YYVoiceImpl(private val context: Context) : IVoiceService {
    companion object {
        private const val TAG = "YYVoiceImpl"
        /**
         * Period of extraTick's resend loop; each pass sends every active biz code once.
         */
        const val EXTRA_INFO_INTERVAL_MS = 1000L
        /** setSecneParam's roomMode of an official room (watched lun-mic); any other is a personal room. */
        const val ROOM_MODE_OFFICIAL = 1
    }

    /**
     * The current link mic: role, the other side's uid (may be null), the listener told of video
     * start and stop, and whether video is on. Only one is held at a time, in link.
     */
    private class Link(val role: LinkMicRoleEnum, val uid: Long?, var listener: OnWatchStateListener? = null, var video: Boolean = false)
    /**
     * One watched other anchor: the sid passed in (null allowed), the player view added to the
     * caller's container, and its listener. Held in otherWatches under the anchor's uid.
     */
    private class Watch(val sid: String?, val view: View, val listener: OnWatchStateListener?)

    /**
     * Main-looper handler that owns extraTick, so start, stop and every tick schedule on the same
     * queue.
     */
    private val main = Handler(Looper.getMainLooper())
    private val listeners = MediaRoomListeners()
    private val maskService = MaskService()
    /**
     * CopyOnWriteArraySet lets callbacks be added or removed while an event is iterating the set,
     * and a listener added twice is held once.
     */
    private val voiceCallbacks = CopyOnWriteArraySet<VoiceCallBack>()
    private val cameraPreviewCallbacks = CopyOnWriteArraySet<ICameraPreviewCallback>()
    private val startPreviewCallbacks = CopyOnWriteArraySet<ICameraPreviewCallback>()
    private val localVideoCallbacks = CopyOnWriteArraySet<ILocalVideoStatsCallback>()
    /**
     * Incoming extra info goes only to the listeners registered under the packet's leading 4-byte
     * biz code.
     */
    private val extraReceivers = ConcurrentHashMap<Int, CopyOnWriteArraySet<OnRecvMediaExtraInfoListener>>()
    /**
     * Latest payload per biz code: starting the same code again replaces its data rather than
     * adding a second entry.
     */
    private val extraSending = ConcurrentHashMap<Int, ByteArray>()
    /**
     * Audio sources that asked to publish. The mic is stopped again only when the last one is
     * removed.
     */
    private val publishSources = CopyOnWriteArraySet<Int>()
    private val otherWatches = ConcurrentHashMap<Long, Watch>()

    /**
     * Volatile so engine event callbacks see the writes that join and exit calls make.
     */
    @Volatile private var channel: String? = null
    @Volatile private var joined = false
    /**
     * Zero means no join has set it; currentUid then falls back to the account uid.
     */
    private var myUid = 0L
    /**
     * elapsedRealtime at the start of the latest join; live-room joins report their elapsed time
     * from it.
     */
    private var joinTs = 0L
    private var joinCallback: VoiceCallBack? = null
    /** Token and scene of the live room joined, for joining it again. */
    private var liveToken: ByteArray? = null
    private var sceneId = 0L
    /**
     * Non-null only while in a live room. Many calls prefer its liveService and fall back to the
     * engine when it is null.
     */
    private var room: MediaRoom? = null
    private var isVideoMode = false
    /**
     * Kind given to the next MediaRoom built; setSecneParam changes it and also pushes it to the
     * current room.
     */
    private var roomKind = WatchLiveStrategyFactory.Type.Personal
    /**
     * Cleared on mixing end, on stop and on a failed start, so each play reports its end at most
     * once.
     */
    private var mixCallback: IVoiceService.OnAudioPlayCallback? = null
    /**
     * True only after a startLive in which both the preview and the unmute of local video returned
     * OK; stopLive clears it.
     */
    private var living = false
    private var link: Link? = null

    /**
     * This one handler is moved from the old engine to the new one on reset, so events from a
     * dropped engine stop arriving here.
     */
    private val handler = object : ThunderEventHandler() {
        override fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) = onJoined(room, elapsed)
        /** A live room's join failure comes through its join callback instead. */
        override fun onError(error: Int) { if (channel != null && !joined && room == null) onJoinFailed(error) }
        override fun onAudioMixingStart() { mixCallback?.onAudioPlayStart() }
        // The callback is read and cleared before it is called. The end is thus reported once, and
        // a new start made inside onAudioPlayEnd keeps its own callback.
        override fun onAudioMixingEnd() { mixCallback.also { mixCallback = null }?.onAudioPlayEnd() }
        override fun onFirstLocalVideoFrameSent(elapsed: Int) {
            // The start-live first-frame stat is counted only while living, so frames sent for a
            // link-mic preview alone are not counted.
            if (living) VoiceStat.onStartLiveFirstFrameSent(channel ?: "", elapsed)
            // For an audience in a video link, the first sent frame means its own video is up, so
            // its listener hears onWatchStart with the local uid.
            link?.takeIf { it.video && it.role == LinkMicRoleEnum.LinkMicAudience }?.let { l -> ui { l.listener?.onWatchStart(myUid) } }
        }
        // CAPTURE_STARTED maps to true and any other status to false; delivery is on the main
        // thread.
        override fun onVideoCaptureStatus(status: Int) = ui { cameraPreviewCallbacks.forEach { it.onCameraPreview(status == ThunderEngine.CAPTURE_STARTED) } }
        // Not posted: each stats callback runs on the thread the engine calls back on.
        override fun onLocalVideoStats(sendBitrate: Int, frameRate: Int) = localVideoCallbacks.forEach { it.onLocalVideoStats(sendBitrate, frameRate) }
        override fun onRemoteVideoPlay(uid: String?, width: Int, height: Int, elapsed: Int) = watchStateOf(uid) { l, id -> l.onWatchStart(id) }
        // Only stop == true is reported; a false value is ignored.
        override fun onRemoteVideoStopped(uid: String?, stop: Boolean) { if (stop) watchStateOf(uid) { l, id -> l.onWatchStop(id) } }
    }

    private val extraInfoCallback = IThunderMediaExtraInfoCallback { uid, data, len ->
        val id = uid?.toLongOrNull()
        // The packet is dropped when the uid is not a decimal number, when data is null, or when
        // len is below the 4-byte code or beyond what the buffer holds.
        if (id == null || data == null || len < 4 || len > data.remaining()) return@IThunderMediaExtraInfoCallback
        // Reading through a duplicate moves only the copy's position, leaving the engine's buffer
        // as it was.
        val buf = data.duplicate()
        val bizCode = buf.int
        // Example: len 10 gives a biz code from bytes 0 to 3 and a 6-byte payload; len 4 gives an
        // empty payload.
        val payload = ByteArray(len - 4).also { buf.get(it) }
        // Codes with no registered listeners are dropped; listeners are called on the main thread.
        extraReceivers[bizCode]?.let { set -> ui { set.forEach { it.onRecvMediaExtraInfo(id, payload) } } }
    }

    private val extraTick = object : Runnable {
        override fun run() {
            // Each pass sends the latest data of every active code, not only the code that was
            // just started.
            extraSending.forEach { (code, data) -> sendExtra(code, data) }
            // Every start posts this runnable. Removing pending copies before the repost collapses
            // them into one chain, so a burst of starts does not make parallel one-second loops.
            main.removeCallbacks(this)
            // The loop ends by itself once no code is left.
            if (extraSending.isNotEmpty()) main.postDelayed(this, EXTRA_INFO_INTERVAL_MS)
        }
    }

    /**
     * Replaced only by resetThunderEngine; volatile so other threads read the new engine after a
     * reset.
     */
    @Volatile var engine: ThunderEngine = newEngine()
        private set
    /**
     * Bound to the engine current at construction and rebuilt on reset. The uid lambda is
     * evaluated on each use, so it follows later joins.
     */
    private var multiVideo = MultiVideoWatcher(engine) { currentUid() }
    /**
     * Reads engine on every call, so a holder of this object gets the new engine after a reset.
     */
    private val rtcEngine = object : IVoiceEngine { override fun getNativeEngine(): Any? = engine }

    /**
     * Used both at construction and on reset, so each engine gets the log callback, the event
     * handler and the extra-info callback.
     */
    private fun newEngine() = ThunderEngine(context).apply {
        setLogCallback(ThunderhLogCallback())
        addEventHandler(handler)
        setMediaExtraInfoCallback(extraInfoCallback)
    }

    private fun ui(block: () -> Unit) = YYTaskExecutor.postToMainThread(Runnable(block))
    /**
     * Example: before any join myUid is 0, so the account uid is used.
     */
    private fun currentUid() = if (myUid != 0L) myUid else AccountUtil.getUid()

    private fun watchStateOf(uid: String?, tell: (OnWatchStateListener, Long) -> Unit) {
        val id = uid?.toLongOrNull() ?: return
        // An other-anchor watch for this uid wins. Otherwise an anchor-side video link with the
        // same uid is used. Non-numeric uids and unmatched uids are ignored.
        val l = otherWatches[id]?.listener ?: link?.takeIf { it.video && it.role == LinkMicRoleEnum.LinkMicAnchor && it.uid == id }?.listener ?: return
        ui { tell(l, id) }
    }

    // ---- rooms ----
    private fun startJoin(channel: String?, uid: Long, cb: VoiceCallBack?) {
        // Resets join state for a new attempt. joined is set to false so the next matching
        // onJoined reports once, and joinTs starts the clock used for live-room elapsed time.
        this.channel = channel; myUid = uid; joinCallback = cb; joined = false; joinTs = SystemClock.elapsedRealtime()
    }

    private fun onJoined(room: String?, elapsed: Int) {
        // After the first success, repeats are ignored, as are events for a null room or for a
        // room other than the current channel (for example, after exitChannel set it to null).
        if (joined || room == null || room != channel) return
        joined = true
        MLog.info(TAG, "joined %s in %d ms", room, elapsed)
        VoiceStat.statYYVoiceSucess(room, elapsed)
        // The join's own callback hears first, then every registered voice callback.
        joinCallback?.onJoinChannelSuccess(room, myUid, elapsed)
        voiceCallbacks.forEach { it.onJoinChannelSuccess(room, myUid, elapsed) }
    }

    /**
     * Only logged and counted in stats; neither joinCallback nor the voice callbacks are told of a
     * failure.
     */
    private fun onJoinFailed(code: Int) {
        MLog.error(TAG, "join %s failed: %d", channel, code)
        VoiceStat.statYYVoiceError(channel ?: "", code)
    }

    override fun joinNonMultiRoom(channel: String?, mineUid: Long, voiceCallBack: VoiceCallBack?) {
        startJoin(channel, mineUid, voiceCallBack)
        // A non-OK synchronous return counts as a failure. Success arrives later through
        // onJoinRoomSuccess.
        engine.joinRoom(null, channel, mineUid.toString()).let { if (it != ThunderEngine.OK) onJoinFailed(it) }
    }

    fun joinLiveRoom(myUid: Long, channel: String, voiceCallBack: VoiceCallBack, token: ByteArray?, sceneId: Long) {
        startJoin(channel, myUid, voiceCallBack)
        VoiceStat.statYYVoiceUseTime()
        // Token and scene are kept so enterLiveRoom, on a reset as well, can join again with them.
        liveToken = token
        this.sceneId = sceneId
        enterLiveRoom(channel)
    }

    /** Joins [channel] on the engine through a new MediaRoom of the room's kind and video mode. */
    private fun enterLiveRoom(channel: String) {
        // The scene is set on the engine before the MediaRoom joins with it.
        engine.setSceneId(sceneId)
        // The room gets the current roomKind and the shared listeners, and video mode is copied
        // before join starts.
        room = MediaRoom(channel, context, engine, myUid, roomKind, listeners).also {
            it.data.isVideoMode = isVideoMode
            it.join(liveToken, object : IDataCallback<EnterChannelResult> {
                override fun onDataLoaded(result: EnterChannelResult) {
                    // Elapsed time is measured from joinTs rather than taken from the SDK. The
                    // post runs onJoined on the main thread, where its channel check drops a
                    // result that arrives after exitChannel.
                    main.post { onJoined(channel, (SystemClock.elapsedRealtime() - joinTs).toInt()) }
                }
                override fun onDataNotAvailable(errorCode: Int, desc: String) = onJoinFailed(errorCode)
            })
        }
    }

    /**
     * The argument is not consulted: whatever room the engine is in is left.
     */
    override fun exitChannel(channel: String?) {
        leaveRoomOn(engine)
        // Cleared so the next room starts with no publishing source; leaveRoomOn has already
        // stopped the mic.
        publishSources.clear()
        this.channel = null; joined = false; joinCallback = null
    }

    /** Leaves the room on [thunderEngine] (a live room through its MediaRoom) with the mic stopped. */
    private fun leaveRoomOn(thunderEngine: ThunderEngine) {
        // The live room is destroyed first. The engine leaves only when it still reports a room
        // name, and the mic is stopped in every case.
        room?.destroy()
        room = null
        if (thunderEngine.roomName != null) thunderEngine.leaveRoom()
        thunderEngine.stopLocalAudioStream(true)
    }

    /**
     * True from the start of a join, before success; isJoinChannelSuccess tells whether the join
     * was confirmed.
     */
    override fun isInRoom(): Boolean = channel != null
    fun isJoinChannelSuccess(): Boolean = joined
    fun registerVoiceCallback(voiceCallBack: VoiceCallBack) { voiceCallbacks.add(voiceCallBack) }

    override fun updateToken(channel: String?, token: ByteArray?) {
        // A token for another channel, or a null token, is only logged.
        if (channel == null || channel != this.channel || token == null) return MLog.error(TAG, "updateToken for %s, in %s", channel, this.channel)
        // Kept only for live rooms, so a later reset rejoins with the latest token.
        if (room != null) liveToken = token
        room?.liveService?.updateToken(token) ?: engine.updateToken(token)
    }

    /**
     * The scene is stored in every case, so the next enterLiveRoom uses it even when no room
     * exists yet.
     */
    override fun setSceneId(channelId: String?, sceneId: Long) { this.sceneId = sceneId; room?.liveService?.setSceneId(sceneId) ?: engine.setSceneId(sceneId) }

    fun setSecneParam(channelId: String, sceneId: Long, roomMode: Int) {
        setSceneId(channelId, sceneId)
        room?.liveService?.setRoomMode(roomMode) ?: engine.setRoomMode(roomMode)
        // Example: roomMode 1 gives Official; 0 or 2 gives Personal.
        roomKind = if (roomMode == ROOM_MODE_OFFICIAL) WatchLiveStrategyFactory.Type.Official else WatchLiveStrategyFactory.Type.Personal
        room?.setKind(roomKind)
    }

    /** Asks the live room for the streams of each channel ahead of watching them. */
    fun prefetchStremInfo(myUid: Long, channelList: List<String>) {
        val ls = room?.liveService ?: return MLog.error(TAG, "prefetchStremInfo %s: no live room", channelList)
        // Empty channel ids are skipped; each remaining one is registered with no info and no
        // callback.
        channelList.filter { it.isNotEmpty() }.forEach { InnerMediaService.registerBroadcastByStreamRoomId(ls, it, null, null) }
    }

    // ---- audio publish / remote audio ----
    override fun enablePublishAudio(audioSrc: Int) { publishSources.add(audioSrc); engine.stopLocalAudioStream(false) }

    /**
     * Example: enable 1, enable 2, disable 1 keeps publishing; disable 2 then stops the mic.
     */
    override fun disablePublishAudio(audioSrc: Int) {
        publishSources.remove(audioSrc)
        if (publishSources.isEmpty()) engine.stopLocalAudioStream(true)
    }

    /**
     * Needs both that the source asked to publish and that the engine's local audio is not
     * stopped.
     */
    override fun isAudioPublishEnabled(audioSrc: Int): Boolean = audioSrc in publishSources && !engine.isLocalAudioStopped
    override fun isAudioPublishDisabled(audioSrc: Int): Boolean = !isAudioPublishEnabled(audioSrc)
    override fun setMicVolume(volume: Int) { engine.setMicVolume(volume) }
    /**
     * A null list or uid does nothing; uids reach the engine as decimal strings.
     */
    override fun muteRemoteAudioStream(uids: List<Long>?, muted: Boolean) { uids?.forEach { engine.stopRemoteAudioStream(it.toString(), muted) } }
    override fun muteRemoteAudioStream(uid: Long?, muted: Boolean) { uid?.let { engine.stopRemoteAudioStream(it.toString(), muted) } }
    override fun muteAllRemoteAudioStreams(muted: Boolean) { engine.stopAllRemoteAudioStreams(muted) }
    override fun publishByMode(mode: Int) { engine.setPublishMode(mode) }

    override fun enableMediaMode(enable: Boolean) {
        // true selects MEDIA_MODE_NORMAL, false MEDIA_MODE_ONLY_AUDIO; a live room's liveService
        // takes it when present.
        val mode = if (enable) ThunderEngine.MEDIA_MODE_NORMAL else ThunderEngine.MEDIA_MODE_ONLY_AUDIO
        room?.liveService?.setMediaMode(mode) ?: engine.setMediaMode(mode)
    }

    override fun enableAIDenoise(enable: Boolean) { engine.enableAIDenoise(enable) }

    fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean) {
        // Ignored with a log unless cid is the current channel.
        if (cid != channel) return MLog.error(TAG, "muteAllRemoteAudioAndVideoStreams %s, in %s", cid, channel)
        engine.stopAllRemoteAudioStreams(mute)
        engine.stopAllRemoteVideoStreams(mute)
    }

    /**
     * Only msgData reaches the engine; uid and playerTs are not used.
     */
    override fun sendUserAppMsgData(msgData: ByteArray?, uid: Long, playerTs: Long): Int {
        val code = engine.sendUserAppMsgData(msgData)
        // Failures are counted in stats, and the engine code is still returned to the caller.
        if (code != ThunderEngine.OK) VoiceStat.statSendAppMsgFailed(code)
        return code
    }

    fun sendRoomNotify(content: String) { sendUserAppMsgData(content.toByteArray(), currentUid(), 0) }
    fun setMiddlewareInfo(s: String) { engine.setMiddlewareInfo(s) }

    // ---- mixing ----
    override fun startAudioMixing(filePath: String?, uri: String?, onAudioPlayCallback: IVoiceService.OnAudioPlayCallback?, enablePublish: Boolean) {
        // Set before the start call so a start event raised during it finds the callback.
        mixCallback = onAudioPlayCallback
        // A non-empty filePath wins; uri is used when the path is null or empty.
        val code = engine.startAudioMixing(if (filePath.isNullOrEmpty()) uri else filePath, enablePublish)
        if (code != ThunderEngine.OK) { mixCallback = null; MLog.error(TAG, "startAudioMixing %s %s failed: %d", filePath, uri, code) }
    }

    override fun pauseAudioMixing() { engine.pauseAudioMixing() }
    /**
     * The publish flag is set before resuming, so resumed audio follows it.
     */
    override fun resumeAudioMixing(enablePublish: Boolean) { engine.setAudioMixingPublish(enablePublish); engine.resumeAudioMixing() }
    /**
     * Cleared first, so the end event caused by this stop reports to no one.
     */
    override fun stopAudioMixing() { mixCallback = null; engine.stopAudioMixing() }
    override fun adjustAudioMixingVolume(volume: Int) { engine.setAudioMixingVolume(volume) }
    override fun getCurrentPlayerTimeMS(): Long = engine.audioMixingCurrentPosition
    override fun getTotalPlayTimeMS(): Long = engine.audioMixingDuration
    override fun enableAudioPlaySpectrum(enable: Boolean) { engine.enableAudioSpectrum(enable) }

    // ---- effects ----
    override fun setEnableReverb(enable: Boolean) { engine.setEnableReverb(enable) }
    override fun setReverbExParameter(param: ReverbExParameter?): Int = engine.setReverbExParameter(param)
    override fun setEnableEqualizer(enabled: Boolean) { engine.setEnableEqualizer(enabled) }
    override fun setEqGains(gains: IntArray?): Int = engine.setEqGains(gains)
    override fun setEnableCompressor(enabled: Boolean) { engine.setEnableCompressor(enabled) }
    override fun setCompressorParam(param: CompressorParam?): Int = engine.setCompressorParam(param)
    override fun setEnableLimiter(enabled: Boolean) { engine.setEnableLimiter(enabled) }
    override fun setLimiterParam(param: LimterParam?): Int = engine.setLimiterParam(param)
    /**
     * A null effect is ignored; only its mode reaches the engine.
     */
    override fun setAudioEffect(effect: KtvAudioEffect?) { effect?.let { engine.setSoundEffect(it.mode) } }
    fun setVoiceChange(mode: Int) { engine.setVoiceChanger(mode) }
    fun setSoundEffect(mode: Int) { engine.setSoundEffect(mode) }
    fun initVideoEffectConfig(config: VideoEffectConfig?) { engine.initVideoEffect(config) }
    fun updateVideoEffect(effect: VideoEffect?) { engine.setVideoEffect(effect) }
    fun deInitVideoEffect() { engine.deInitVideoEffect() }

    // ---- raw audio ----
    override fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) { engine.enableCapturePcmDataCallBack(enable, sampleRate, channel) }
    override fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) { engine.enableRenderPcmDataCallBack(enable, sampleRate, channel) }
    override fun transformPcm2Acc(pcmData: ByteArray?, sampleRate: Int, channel: Int): ByteArray? = engine.transPcmToAac(pcmData, sampleRate, channel)
    fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int): Boolean = engine.startAudioSaver(fileName, saverMode, fileMode)
    fun stopAudioSaver(): Boolean = engine.stopAudioSaver()

    // ---- media extra info ----
    private fun sendExtra(bizCode: Int, data: ByteArray) {
        // Example: bizCode 7 with 3 data bytes gives 7 bytes, the big-endian 00 00 00 07 then the
        // data. flip sets position 0 and limit 7, matching what extraInfoCallback parses.
        val buf = ByteBuffer.allocate(4 + data.size).putInt(bizCode).put(data).also { it.flip() }
        engine.sendMediaExtraInfo(buf, buf.remaining())
    }

    /** Sends [data] now and again every [EXTRA_INFO_INTERVAL_MS] until its biz code is stopped. */
    fun startSendMediaExtraInfo(data: MediaEntity) {
        // Null data is sent as an empty payload, that is, the 4-byte code alone.
        extraSending[data.bizCode] = data.data ?: ByteArray(0)
        // Posted at once, so the first send happens on the next main-thread pass and then once per
        // interval.
        main.post(extraTick)
    }

    fun stopSendMediaExtraInfo(bizCode: Int) {
        extraSending.remove(bizCode)
        // Removing the last code cancels the pending tick; with codes left, the loop goes on for
        // them.
        if (extraSending.isEmpty()) main.removeCallbacks(extraTick)
    }

    fun startSendMediaExtraInfoToThunder(data: MediaEntity) = startSendMediaExtraInfo(data)
    fun stopSendMediaExtraInfoToThunder(bizCode: Int) = stopSendMediaExtraInfo(bizCode)

    fun registerMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) {
        // One set per code, created on first use; the same listener registered twice is held once.
        extraReceivers.getOrPut(bizCode) { CopyOnWriteArraySet() }.add(listener)
    }

    fun unRegisterMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) { extraReceivers[bizCode]?.remove(listener) }

    // ---- video broadcast ----
    fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int) {
        // The order matters: view, camera and encoder are set before the preview starts.
        engine.setLocalVideoView(previewView)
        engine.switchFrontCamera(useFront)
        engine.setVideoEncoderConfig(mode, codeRate)
        // An already running preview is reused. Local video is unmuted only when the preview is
        // OK. Example: if startVideoPreview fails, nothing is published, living stays false and
        // the stat records that code.
        var code = if (engine.isPreviewStarted) ThunderEngine.OK else engine.startVideoPreview()
        if (code == ThunderEngine.OK) code = engine.stopLocalVideoStream(false)
        living = code == ThunderEngine.OK
        VoiceStat.onStartLiveCode(channel, code)
    }

    fun stopLive() {
        // Cleared first, so first-frame events no longer count as start-live. The CDN room is
        // cleared, so checkPushCdn sets it again on the next live.
        living = false
        engine.stopLocalVideoStream(true)
        engine.stopVideoPreview()
        engine.setLocalVideoView(null)
        engine.setPublishCdnRoom(null)
    }

    /**
     * Needs both the flag and an unmuted local video stream on the engine.
     */
    fun isSelfLiving(): Boolean = living && !engine.isLocalVideoStopped

    /**
     * Stored for the next MediaRoom and applied to the current one, if any.
     */
    fun setIsVideoMode(isVideoMode: Boolean) { this.isVideoMode = isVideoMode; room?.data?.isVideoMode = isVideoMode }

    fun changeShowVideo(videoMode: Boolean) {
        val r = room
        // A live room handles the mode itself. Otherwise every remote video stream on the engine
        // is stopped or resumed.
        if (r != null) r.setVideoMode(videoMode) else engine.stopAllRemoteVideoStreams(!videoMode)
    }

    /**
     * Kept in the shared listeners object handed to each MediaRoom, so rooms built later also see
     * it.
     */
    fun registerVideoCallback(liveCallback: LiveCallback) { listeners.liveCallbacks.add(liveCallback) }
    fun getRtcEngine(): IVoiceEngine? = rtcEngine
    fun setMirrorMode(mirrodMode: Int) { engine.setLocalVideoMirrorMode(mirrodMode) }
    fun switchFrontCamera(useFront: Boolean) { engine.switchFrontCamera(useFront) }
    fun registerCameraPreviewCallback(previewCallback: ICameraPreviewCallback) { cameraPreviewCallbacks.add(previewCallback) }
    fun unregisterCameraPreviewCallback(previewCallback: ICameraPreviewCallback) { cameraPreviewCallbacks.remove(previewCallback) }
    fun registerStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) { startPreviewCallbacks.add(previewCallback) }
    fun unregisterStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) { startPreviewCallbacks.remove(previewCallback) }

    /** Starts the camera into [previewView]; the start callbacks hear whether it started. */
    fun startCameraPreview(previewView: View, useFront: Boolean) {
        engine.setLocalVideoView(previewView)
        engine.switchFrontCamera(useFront)
        // The result is posted to the start callbacks on the main thread; the general preview
        // callbacks hear capture status separately.
        val ok = engine.startVideoPreview() == ThunderEngine.OK
        ui { startPreviewCallbacks.forEach { it.onCameraPreview(ok) } }
    }

    fun stopCameraPreview() { engine.stopVideoPreview() }
    fun setAnchorLiveQualityLevel(qualityLevel: Int) { engine.setVideoQualityLevel(qualityLevel) }
    fun registerLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) { localVideoCallbacks.add(localVideoCallback) }
    fun unregisterLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) { localVideoCallbacks.remove(localVideoCallback) }
    fun registerLagCallback(onLagCallback: OnLagCallback) { listeners.lagCallbacks.add(onLagCallback) }
    fun unRegisterLagCallback(onLagCallback: OnLagCallback) { listeners.lagCallbacks.remove(onLagCallback) }

    /** Re-publishes the local video so changed encoder settings take effect (a new first frame follows). */
    fun switchBroadcast() {
        // A no-op unless living. Stopping and then resuming local video re-publishes it.
        if (!isSelfLiving()) return
        engine.stopLocalVideoStream(true)
        engine.stopLocalVideoStream(false)
    }

    /** While living, makes sure the stream is also pushed to [channelId]'s CDN. */
    fun checkPushCdn(channelId: String?) {
        // The CDN room is set only when it differs, so a repeat check does not reset the push.
        if (isSelfLiving() && !channelId.isNullOrEmpty() && engine.publishCdnRoom != channelId) engine.setPublishCdnRoom(channelId)
    }

    /**
     * Null without a live room or without a watched stream.
     */
    fun getStreamInfo(): LiveStreamBean? = room?.getWatchingStream()?.let { LiveStreamBean(it.uid, it.type, it.codeRate) }

    /** Draws the local preview view into a bitmap for [callback] (on the main thread). */
    fun captureLiveSnapshot(callback: ICommonCallback<Bitmap>?) = ui {
        // Reads the engine's local view on the main thread. A missing view, or one not yet laid
        // out at zero size, fails with -1.
        val v = engine.localVideoView
        if (v == null || v.width <= 0 || v.height <= 0) {
            callback?.onFail(-1, "no preview shown")
        } else {
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            callback?.onSuccess(bmp)
        }
    }

    // ---- watch live (through the room) ----
    fun startWatchLive(playView: View, roomOwnerUid: Long, codeRate: String, callback: OnNoMatchCodeRateCallback?) {
        // Without a live room the call is only logged.
        room?.startWatch(playView, roomOwnerUid, codeRate, callback) ?: MLog.error(TAG, "startWatchLive %d: no live room", roomOwnerUid)
    }

    /**
     * A null channelId stops the watch whatever room is current; a non-matching one does nothing.
     */
    fun stopWatchLive(channelId: String?, anchorUid: Long) { room?.takeIf { channelId == null || it.cid == channelId }?.stopWatch(anchorUid) }
    fun reusePlay(playView: View, remoteUid: Long) { room?.reusePlay(playView, remoteUid) }
    fun changeWatchLiveCodeRate(codeRate: String, callback: OnNoMatchCodeRateCallback) { room?.changeCodeRate(codeRate, callback) }
    fun listenLineStreamInfos() { room?.streamManager?.listenLineInfo("") }
    fun registerLiveQualityNotify(notify: OnLiveQualityListener?) { notify?.let { listeners.qualityListeners.add(it) } }
    fun unRegisterLiveQualityNotify(notify: OnLiveQualityListener?) { notify?.let { listeners.qualityListeners.remove(it) } }
    /**
     * False without a live room, or when the room's cid differs.
     */
    fun isAudienceWatch(channelId: String): Boolean = room?.let { it.cid == channelId && it.isWatching() } ?: false
    /** True when the audience watch plays a CDN line rather than the engine's stream. */
    fun isTestAudienceWatchSource(): Boolean = room?.getWatchingStream() is CdnStreamInfo
    fun getLowerCodeRateFetcher(): IKtvVideoService.LowerCodeRateFetcher? = listeners.lowerCodeRateFetcher
    fun setLowerCodeRateFetcher(fetcher: IKtvVideoService.LowerCodeRateFetcher?) { listeners.lowerCodeRateFetcher = fetcher }
    fun registerRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) { listeners.remoteVideoCallbacks.add(previewCallback) }
    fun unregisterRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) { listeners.remoteVideoCallbacks.remove(previewCallback) }

    /** Hears (and sees) the owner of another room while watching across channels. */
    fun handleSpanChannelWatch(subscribe: Boolean, virtualRoom: String, channelOwnerUid: Long) {
        // Needs a live room; the owner's uid goes to the subscription as a decimal string.
        val audio = room?.liveService?.audioLiveService ?: return MLog.error(TAG, "handleSpanChannelWatch %s: no live room", virtualRoom)
        if (subscribe) audio.addSubscribe(virtualRoom, channelOwnerUid.toString()) else audio.removeSubscribe(virtualRoom, channelOwnerUid.toString())
    }

    // ---- link mic ----
    /** Anchor: renders the audience's video into [view]; audience: publishes its own camera shown in [view]. */
    private fun linkVideoOn(l: Link, view: View, listener: OnWatchStateListener?) {
        // The previous listener is replaced, so only the latest caller hears this link's watch
        // events.
        l.video = true; l.listener = listener
        if (l.role == LinkMicRoleEnum.LinkMicAnchor) {
            // With a null audience uid the anchor sets no view.
            l.uid?.let { engine.setRemoteVideoView(it.toString(), view) }
        } else {
            engine.setLocalVideoView(view)
            // The preview is started only if needed, then local video is published.
            if (!engine.isPreviewStarted) engine.startVideoPreview()
            engine.stopLocalVideoStream(false)
        }
    }

    private fun linkVideoOff() {
        // Nothing happens unless the current link has video on.
        val l = link?.takeIf { it.video } ?: return
        l.video = false
        if (l.role == LinkMicRoleEnum.LinkMicAnchor) l.uid?.let { engine.setRemoteVideoView(it.toString(), null) }
        else if (!living) { engine.stopLocalVideoStream(true); engine.stopVideoPreview() }
        // Example: an anchor whose audience uid is null reports 0; an audience always reports its
        // own uid.
        val id = if (l.role == LinkMicRoleEnum.LinkMicAnchor) l.uid ?: 0L else myUid
        l.listener?.let { ui { it.onWatchStop(id) } }
    }

    fun startLinkVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?) {
        // Ends the previous link's video before replacing it, so the old listener hears the stop.
        linkVideoOff()
        linkVideoOn(Link(role, otherUid).also { link = it }, audiencePreviewView, oWatchListener)
    }

    fun startLinkAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) {
        linkVideoOff()
        link = Link(role, otherUid)
        // Un-mutes the other side's audio; with a null uid nothing is changed.
        otherUid?.let { engine.stopRemoteAudioStream(it.toString(), false) }
    }

    fun linkSwitchToVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?) =
        startLinkVideo(role, sid, otherUid, audiencePreviewView, oWatchListener)

    fun linkSwitchToAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) = startLinkAudio(role, sid, otherUid)
    fun hangupLinkMic(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) = bizStopLinkMic()
    /**
     * Hang-up shares this path: video off (with its stop notice), then no link.
     */
    fun bizStopLinkMic() { linkVideoOff(); link = null }

    // ---- other anchors ----
    fun watchOtherAnchorVideo(sid: String?, uid: Long?, videoContainer: ViewGroup?, isSelfRoomOwner: Boolean, subscribe: Boolean, oWatchListener: OnWatchStateListener?) {
        // A missing uid or container is only logged.
        if (uid == null || videoContainer == null) return MLog.error(TAG, "watchOtherAnchorVideo uid:%s container:%s", uid, videoContainer)
        // An existing watch of the same uid is torn down first, so its view leaves its container
        // and its listener hears the stop.
        unWatchOtherAnchorVideo(sid, uid, isSelfRoomOwner)
        val view = MyThunderPlayerView(videoContainer.context)
        videoContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        otherWatches[uid] = Watch(sid, view, oWatchListener)
        engine.setRemoteVideoView(uid.toString(), view)
        // The subscription is added only when asked and when the sid is not empty.
        if (subscribe && !sid.isNullOrEmpty()) engine.addSubscribe(sid, uid.toString())
    }

    fun unWatchOtherAnchorVideo(otherAnchorSid: String?, otherUid: Long?, isSelfRoomOwner: Boolean) {
        // Does nothing for a null uid or one that is not being watched.
        val w = otherWatches.remove(otherUid ?: return) ?: return
        engine.setRemoteVideoView(otherUid.toString(), null)
        // The subscription is removed whenever a sid was stored with the watch.
        w.sid?.let { engine.removeSubscribe(it, otherUid.toString()) }
        (w.view.parent as? ViewGroup)?.removeView(w.view)
        w.listener?.let { ui { it.onWatchStop(otherUid) } }
    }

    /** Valid when the other anchor is being watched from [otherAnchorSid]. */
    fun audienceCheckWatchLinkValid(sid: String?, uid: Long?, otherAnchorSid: String?, otherAnchorUid: Long?, callback: ICommonCallback<Boolean>?) {
        val w = otherAnchorUid?.let { otherWatches[it] }
        // Valid needs three things: the watch exists, its sid equals otherAnchorSid, and the
        // engine's view for that uid is the same instance; the answer is posted to the main
        // thread.
        val valid = w != null && w.sid == otherAnchorSid && engine.getRemoteVideoView(otherAnchorUid.toString()) === w.view
        ui { callback?.onSuccess(valid) }
    }

    // ---- multi video ----
    fun initMultipleVideoContainer(viewGroup: FrameLayout, bgBitmap: Bitmap?, eventHandler: IMultiVideoEventHandler?, micContainer: ViewGroup?, config: MultiVideoConfig) =
        multiVideo.initMultipleVideoContainer(viewGroup, bgBitmap, eventHandler, micContainer, config)
    fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>) = multiVideo.updateMultipleVideo(livingUsers)
    fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean) = multiVideo.registerMultiVideoLayoutChangeListener(listener, notifyWhenAdd)
    fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener) = multiVideo.unRegisterMultiVideoLayoutChangeListener(listener)
    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) = multiVideo.updateMultiMicStatus(micStatus)
    fun updateMultiVideoMini(container: FrameLayout, mini: Boolean) = multiVideo.updateMultiVideoMini(container, mini)
    fun stopMultiVideo() = multiVideo.stopMultiVideo()
    fun getMultiLiveWatchView(): YYFrameLayout? = multiVideo.getMultiLiveWatchView()
    fun getMultiVideoMicView(): YYFrameLayout? = multiVideo.getMultiVideoMicView()
    fun showLightEffectView(data: MultiVideoLightItemData) = multiVideo.showLightEffectView(data)
    fun closeLightEffectView() = multiVideo.closeLightEffectView()
    fun showUserInfoOnMic() = multiVideo.showUserInfoOnMic()
    fun hideUserInfoOnMic() = multiVideo.hideUserInfoOnMic()

    // ---- masks ----
    fun useMask(mask: MaskInfo?, callback: ICommonCallback<Boolean>?) {
        // A null mask fails with -1 on the main thread and never reaches the mask service.
        if (mask == null) return ui { callback?.onFail(-1, "mask is null") }
        maskService.useMask(mask, callback)
    }

    fun userArGift(path: String, callback: ICommonCallback<String>?) = maskService.userArGiftMask(path, callback)

    // ---- other rooms ----
    fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean) { room?.voiceManager?.subscribeOtherRoomVoice(otherCid, uids, disSubPrevious) }
    fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>) { room?.voiceManager?.unsubscribeOtherRoomVoice(otherCid, uids) }
    fun unsubscribeOtherRoomVoice(otherCid: String) { room?.voiceManager?.unsubscribeOtherRoomVoice(otherCid) }
    fun unsubscribeAllOtherRoomVoice() { room?.voiceManager?.unsubscribeAllOtherRoomVoice() }

    /**
     * A fresh engine (log callback, handler and extra-info callback set again); the old one is dropped. Inside a room
     * the old engine leaves it, mic and video stopped, and the new one joins it again as the same uid (a live room
     * through a new MediaRoom), publishing the same audio sources; the in-room state stays.
     */
    fun resetThunderEngine() {
        // Captured first, because leaveRoomOn clears room and a live room must be re-entered
        // afterward.
        val old = engine
        val cid = channel
        val live = room
        // Multi-video is stopped while still bound to the old engine.
        multiVideo.stopMultiVideo()
        // Detached, so late events or extra info from the old engine no longer reach this object.
        old.removeEventHandler(handler)
        old.setMediaExtraInfoCallback(null)
        if (cid != null) {
            // Only inside a room: it is left with the mic stopped, and local video is stopped too.
            leaveRoomOn(old)
            old.stopLocalVideoStream(true)
        }
        engine = newEngine()
        // Rebuilt against the new engine; it is not initialized again here.
        multiVideo = MultiVideoWatcher(engine) { currentUid() }
        MLog.info(TAG, "resetThunderEngine %s -> %s in %s", old, engine, cid)
        // Outside a room the reset ends with the new engine idle.
        if (cid == null) return
        // A live room is entered again through a new MediaRoom with the stored token and scene; a
        // plain room is joined as the same uid. joined is left as it was, so if it was true the
        // rejoin's success does not notify callbacks again.
        if (live != null) enterLiveRoom(cid) else engine.joinRoom(null, cid, myUid.toString())
        // Unmutes the mic again only when some audio source was publishing before the reset.
        if (publishSources.isNotEmpty()) engine.stopLocalAudioStream(false)
    }
}
