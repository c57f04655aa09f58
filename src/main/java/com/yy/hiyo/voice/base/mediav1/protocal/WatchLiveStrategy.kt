package com.yy.hiyo.voice.base.mediav1.protocal

import android.view.ViewGroup
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.callback.IStreamStatusListener
import com.yy.voice.mediav1impl.VideoUtils

/**
 * Decides which stream of a room to watch for one uid, listening to the room's stream changes.
 *
 * The base keeps the watch request (uid, code rate, container, callback) and the line in use.
 * [curStream] is the line chosen for the watched uid; [isPLaying] says it is open in the container.
 * Subclasses open a line either by assigning [curStream] right before their own
 * `watcherManager.watchLive` call (which marks it playing) or through [notifyStreamStateChange],
 * which opens it unless it is already the playing line.
 */
abstract class WatchLiveStrategy(val room: IMediaRoom) : IStreamStatusListener {
    /**
     * Uses the runtime subclass name, so each strategy logs under its own tag.
     */
    val TAG: String = "WatchStrategy_" + javaClass.simpleName

    /** Uid whose video is wanted; 0 when none. */
    var mWatchUid: Long = 0L

    /** Preferred stream format; falls back DASH/TRANS -> FLV -> RAW as lines disappear. */
    var mTargetStream: StreamSubType? = StreamSubType.STREAM_SUBTYPE_CDN_FLV

    /** Line chosen for the watched uid; assigning one while a container is known marks it playing. */
    var curStream: StreamInfo? = null
        set(value) {
            field = value
            // Recomputed on every assignment: a null line, or no container yet, leaves isPLaying
            // false.
            isPLaying = value != null && mContainer != null
        }

    /** True while [curStream] is open in the container. */
    var isPLaying: Boolean = false

    /** Code rate asked for by the last startWatchVideo ("" = default). */
    protected var mCodeRate: String = ""
    /** View the watched video plays in; null when no watch is going on. */
    protected var mContainer: ViewGroup? = null
    protected var mCallback: OnNoMatchCodeRateCallback? = null

    /** A new uid stops the line of the old one. */
    open fun updateWatchUid(uid: Long) {
        MLog.info(TAG, "updateWatchUid $mWatchUid -> $uid")
        // The stop path also clears curStream, because it equals the line being stopped.
        if (uid != mWatchUid) curStream?.let { notifyStreamStateChange(it, true) }
        // Recorded even when unchanged; the old line is stopped above only when the uid changes.
        mWatchUid = uid
    }

    open fun updateStreamType(streamSubType: StreamSubType) {
        MLog.info(TAG, "updateStreamType $mTargetStream -> $streamSubType")
        mTargetStream = streamSubType
    }

    /**
     * Records the watch request; subclasses then pick and open the line. A new uid or container
     * means the current line no longer plays there. Returns null: the base opens nothing itself.
     */
    open fun startWatchVideo(
        uid: Long,
        codeRate: String,
        container: ViewGroup,
        callback: OnNoMatchCodeRateCallback?,
        waitForTimeout: Boolean
    ): StreamInfo? {
        MLog.info(TAG, "startWatchVideo uid:$uid, codeRate:$codeRate, waitForTimeout:$waitForTimeout")
        // Compared before the fields are overwritten, the container by identity. curStream is
        // kept, so reopening the same line is not skipped as already playing.
        if (uid != mWatchUid || container !== mContainer) isPLaying = false
        mWatchUid = uid
        mCodeRate = codeRate
        mContainer = container
        mCallback = callback
        return null
    }

    /** Stops playing [uid] and forgets the watch request (the uid itself stays recorded). */
    open fun stopWatchVideo(uid: Long) {
        MLog.info(TAG, "stopWatchVideo uid:$uid, cur:$curStream")
        // With no line chosen, the watcher of the requested uid is stopped instead.
        room.watcherManager?.stopWatchLive(curStream?.uid ?: uid.toString())
        mContainer = null
        mCallback = null
        curStream = null
    }

    /** Stops the watch and returns to the initial state. */
    open fun stop() {
        MLog.info(TAG, "stop cur:$curStream")
        curStream?.let { room.watcherManager?.stopWatchLive(it.uid) }
        mContainer = null
        mCallback = null
        mCodeRate = ""
        mWatchUid = 0L
        // Back to the initial preference, so the fallback starts again at FLV.
        mTargetStream = StreamSubType.STREAM_SUBTYPE_CDN_FLV
        curStream = null
    }

    /**
     * [stream] should now be watched ([stop] false) or is closed ([stop] true). Opening takes the
     * room's line of its uid and sub type that best fits the asked code rate, keeps it as
     * [curStream] and plays it in the container of the current watch; with no watch going on it is
     * only kept, for the next startWatchVideo. The line already playing is not opened twice.
     */
    fun notifyStreamStateChange(stream: StreamInfo, stop: Boolean) {
        MLog.info(TAG, "notifyStreamStateChange stop:$stop, stream:$stream, cur:$curStream, playing:$isPLaying")
        if (stop) {
            // Closing another line leaves curStream alone, but its watcher is still stopped by
            // uid.
            if (curStream == stream) curStream = null
            room.watcherManager?.stopWatchLive(stream.uid)
            return
        }
        val streams = room.streamManager?.streamHolder?.streams.orEmpty()
        // A non-numeric uid looks up uid 0. With no match, or no stream manager, the given stream
        // itself is opened.
        val best = VideoUtils.getBestMatchLineInfo(mCodeRate, streams, stream.uid.toLongOrNull() ?: 0L, stream.subType) ?: stream
        // Equality is equals. Engine videos match on subType, uid and id; CDN lines match only on
        // identity.
        if (isPLaying && best == curStream) return
        // Assigned before watchLive, so the setter marks it playing only when a container exists.
        curStream = best
        val container = mContainer ?: return
        room.watcherManager?.watchLive(best, container, From.NORMAL)
        // Debug builds only.
        if (RuntimeContext.sIsDebuggable) mCallback?.codeRadeChangeInfo(getDebugStreamInfo(best))
    }

    /** Short text describing [stream], for debug toasts. */
    fun getDebugStreamInfo(stream: StreamInfo): String =
        "${stream.type.name.removePrefix("STREAM_TYPE_")}/${stream.subType.name.removePrefix("STREAM_SUBTYPE_")}" +
            " uid:${stream.uid}" +
            (if (stream.codeRate.isNotEmpty()) " codeRate:${stream.codeRate}" else "")

    /** Subclasses decide which arrivals to open. */
    override fun onStreamArrive(holder: StreamHolder, added: List<StreamInfo>, type: StreamType) {
    }

    /** The lines of [type] are gone: if the current line was one, another line of its uid takes over. */
    override fun onNoStream(holder: StreamHolder, type: StreamType) {
        val cur = curStream ?: return
        if (cur.type != type) return
        MLog.info(TAG, "onNoStream type:$type, lost:$cur")
        // Cleared first, so the replacement opens even if it equals the lost line.
        isPLaying = false
        // A null subType matches no line, so this takes the first line of the uid and moves the
        // preference to that line's format.
        findLine(holder.streams, cur.uid, null)?.let {
            updateStreamType(it.subType)
            notifyStreamStateChange(it, false)
        }
    }

    /** The current line left: a line of the same uid and format takes over when there is one. */
    override fun onStreamLeave(holder: StreamHolder, removed: List<StreamInfo>, type: StreamType) {
        val cur = curStream ?: return
        // contains uses equals, as in notifyStreamStateChange.
        if (!removed.contains(cur)) return
        MLog.info(TAG, "onStreamLeave lost:$cur")
        isPLaying = false
        // The code rate is not checked here; notifyStreamStateChange picks the best match again.
        holder.streams.firstOrNull { it.uid == cur.uid && it.subType == cur.subType }
            ?.let { notifyStreamStateChange(it, false) }
    }

    /** The current line left [holder] and no line took over: its watcher stops. */
    fun stopLostLine(holder: StreamHolder) {
        // Membership is by equals; nothing happens while the line is still held.
        curStream?.takeIf { it !in holder.streams }?.let { notifyStreamStateChange(it, true) }
    }

    /** Video turned on while the watched uid is not playing: opens its best available line. */
    open fun bizChangeToVideoMode(videoMode: Boolean) {
        MLog.info(TAG, "bizChangeToVideoMode videoMode:$videoMode, playing:$isPLaying")
        // Only turning video on, with a watched uid and nothing playing, opens a line.
        if (!videoMode || isPLaying || mWatchUid <= 0) return
        val streams = room.streamManager?.streamHolder?.streams ?: return
        findLine(streams, mWatchUid.toString(), mTargetStream)?.let { notifyStreamStateChange(it, false) }
    }

    /** A line of [uid]: of [subType] and the asked code rate, else of [subType], else the first. */
    private fun findLine(streams: List<StreamInfo>, uid: String, subType: StreamSubType?): StreamInfo? {
        // Example: uid "5" has FLV "hd", FLV "sd" and RAW. With mCodeRate "sd" and FLV, FLV "sd"
        // is chosen; asking for DASH gives FLV "hd", the first line of the uid.
        val own = streams.filter { it.uid == uid }
        val ofType = own.filter { it.subType == subType }
        return ofType.firstOrNull { it.codeRate == mCodeRate } ?: ofType.firstOrNull() ?: own.firstOrNull()
    }
}
