/*
 * Keeps the room's current set of playable streams in a StreamHolder and pushes each change to
 * registered IStreamStatusListener instances. Two sources feed it: CDN line lists, started by
 * listenLineInfo and handled by LineStreamCallback, and Thunder stream events arriving through
 * onThunderStreamReady and onThunderVideoStopped. Both sources edit streamHolder.streams under
 * mStreamInfoLock and notify listeners from inside it. listenLineInfo arms a timeout report that
 * the next line list cancels, and onDestroy drops listeners, cancels that report and unregisters
 * the room broadcast.
 */
package com.yy.voice.mediav1impl.room

import android.content.Context

import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.StringUtils
import com.yy.hiyo.voice.base.mediav1.bean.CdnStatus
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.callback.IStreamStatusListener
import com.yy.hiyo.voice.base.mediav1.callback.JoinRoomCallback
import com.yy.hiyo.voice.base.mediav1.protocal.IStreamManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import com.yy.yylite.commonbase.hiido.HiidoStatis

import java.util.concurrent.CopyOnWriteArrayList

import tv.athena.live.api.IDataCallback
import tv.athena.live.api.wath.bean.LineStreamInfo

class VoiceRoomStreamManager(private val cid: String, var liveService: ILiveService,   context: Context, contact: IMediaContact) :
    BaseMediaService(context, contact), IStreamManager {
    internal val TAG = "VoiceRoomStreamManager_" + cid
    /**
     * Delay of 10000 ms before the timeout task runs; the same number is sent as the reported
     * value.
     */
    private val TIMEOUT = 10 * 1000L
    internal val streamHolder: StreamHolder = StreamHolder(cid)
    private val mListeners = CopyOnWriteArrayList<IStreamStatusListener>()
    /**
     * Last CDN line list received; LineStreamCallback diffs each new push against it and replaces
     * it under mStreamInfoLock.
     */
    internal val mCdnStreamInfos = mutableListOf<LineStreamInfo>()
    /**
     * Non-raw Thunder streams currently held, tracked separately so that each Thunder update can
     * be diffed against them.
     */
    private val mThunderTransStreams = mutableListOf<StreamInfo>()
    internal val mStreamInfoLock = Any()
    private var mListening = false
    /**
     * Runs only if no line list arrives within TIMEOUT of listenLineInfo, and sends a monitor
     * return code for stream selection.
     */
    internal val mTimeOutTask = Runnable {
        HiidoStatis.reportAppMonitorReturnCode("live/streamselect", TIMEOUT, "4")
    }
    override fun listenLineInfo(info: String) {
        MLog.info(TAG, "listenLineInfo info:" + info.length + ", mListening:" + mListening + " mStreamManager: " + this)
        // Only the first call starts listening; later calls return until forceRefreshLineInfo
        // clears mListening.
        if (mListening) {
            return
        }
        // Removing before scheduling keeps a single pending timeout report.
        YYTaskExecutor.removeTask(mTimeOutTask)
        YYTaskExecutor.execute(mTimeOutTask, TIMEOUT)
        mListening = true
        // LineStreamCallback moves this to CDN_AVAILABLE once a non-empty line list arrives.
        streamHolder.cdnStatus = CdnStatus.CDN_CHECKING
        InnerMediaService.setLineStreamInfoListener(liveService, ListenLineInfoListener(this))
        InnerMediaService.registerBroadcastByStreamRoomId(liveService, cid, info, broadcastListener)
        MLog.info(TAG, "registerBroadcastByStreamRoomId false")
    }

    override fun getStreamHolder(): StreamHolder {
        return streamHolder
    }

    internal fun notifyStreamEnd(type: StreamType) {
        MLog.info(TAG, "notifyStreamEnd type:$type")
        for (it in mListeners) {
            it.onNoStream(streamHolder, type)
        }
    }

    internal fun notifyInfoAdded(addedInfo: List<StreamInfo>, streamType: StreamType) {
        MLog.info(TAG, "notifyInfoAdded type:$streamType, addedInfo:$addedInfo")
        for (it in mListeners) {
            it.onStreamArrive(streamHolder, addedInfo, streamType)
        }
        // For CDN additions the first added stream is also handed to the watch callback;
        // LineStreamCallback orders that list so a preferred provider comes first.
        if (streamType == StreamType.STREAM_TYPE_CDN_AV) mWatchLiveCallback?.onStreamReady(addedInfo.first())
    }

    override fun setWatchLiveCallback(callback: Any) {
        super.setWatchLiveCallback(callback)
        // A callback set after streams arrived would miss onStreamReady, so the first held stream
        // is replayed to it when a video stream exists.
        if (streamHolder.hasVideoStream()) {
            mWatchLiveCallback?.onStreamReady(streamHolder.streams.first())
        }
    }

    private val broadcastListener = object : IDataCallback<Int> {
        override fun onDataLoaded(count: Int) {
            MLog.info(TAG, "broadcastListener onDataLoaded $count")
        }

        override fun onDataNotAvailable(errorCode: Int, desc: String) {
            MLog.info(TAG, "broadcastListener onDataNotAvailable errorCode:$errorCode, desc:$desc")
        }
    }

    /**
     * Caller holds mStreamInfoLock. Raw Thunder updates are judged by their first stream only: it
     * is stored if no raw stream for that uid is held yet, while listeners get the whole list even
     * when nothing was stored.
     */
    private fun onThunderStreamAdd(uid: String, streams: List<StreamInfo>) {
        MLog.info(TAG, "onThunderStreamAdd:$uid")
        if (streams.first().subType == StreamSubType.STREAM_SUBTYPE_THUNDER_RAW) {
            val heldRawStream = streamHolder.streams.firstOrNull {
                it.subType == StreamSubType.STREAM_SUBTYPE_THUNDER_RAW && it.uid == uid
            }
            if (heldRawStream == null) {
                streamHolder.streams.add(streams.first())
            }
            notifyInfoAdded(streams.toList(), StreamType.STREAM_TYPE_THUNDER_VIDEO)
            return
        }

        // Other updates are diffed against mThunderTransStreams: held [s1, s2] and incoming [s2,
        // s3] add s3 and remove s1.
        val addedStreams = streams.subtract(mThunderTransStreams)
        val removedStreams = mThunderTransStreams.subtract(streams)
        if (addedStreams.isNotEmpty()) {
            streamHolder.streams.addAll(addedStreams)
            notifyInfoAdded(addedStreams.toList(), StreamType.STREAM_TYPE_THUNDER_VIDEO)
            mThunderTransStreams.addAll(addedStreams)
        }
        if (removedStreams.isNotEmpty()) {
            mThunderTransStreams.removeAll(removedStreams)
            streamHolder.streams.removeAll(removedStreams)
            notifyInfoRemove(removedStreams.toList(), StreamType.STREAM_TYPE_THUNDER_VIDEO)
        }
    }

    internal fun notifyInfoRemove(removedInfo: List<StreamInfo>, streamType: StreamType) {
        MLog.info(TAG, "notifyInfoRemove type:$streamType, addedInfo:$removedInfo")
        for (it in mListeners) {
            it.onStreamLeave(streamHolder, removedInfo, streamType)
        }
    }


    override fun addStreamListener(listener: IStreamStatusListener) {
        mListeners.add(listener)
    }

    fun removeStreamListener(listener: IStreamStatusListener) {
        mListeners.remove(listener)
    }

    override fun onDestroy() {
        super.onDestroy()
        mListeners.clear()
        YYTaskExecutor.removeTask(mTimeOutTask)
        InnerMediaService.unRegisterBroadcastByStreamRoomId(liveService, cid, null)
    }

    override fun onJoinSuccess() {
        super.onJoinSuccess()
    }

    fun stopPreloadVideo() {
        InnerMediaService.stopPreloadVideo(liveService)
    }

    override fun bizChangeToVideoMode(videoMode: Boolean) {
        MLog.info(TAG, "bizChangeToVideoMode ${streamHolder.cdnStatus}, videoMode:${videoMode}")
        if (!videoMode) {
            return
        }
        // After a CDN end, status returns to CHECKING and the stored line list is emptied, so the
        // next push treats every line as added.
        if (streamHolder.cdnStatus == CdnStatus.CDN_END) {
            streamHolder.cdnStatus = CdnStatus.CDN_CHECKING
            mCdnStreamInfos.clear()
        }
        InnerMediaService.registerBroadcastByStreamRoomId(liveService, cid, null, broadcastListener)
    }

    override fun forceRefreshLineInfo() {
        // Clearing the flag lets listenLineInfo register again and re-arm the timeout.
        mListening = false
        listenLineInfo("")

    }

    fun setJoinRoomCallback(callback: JoinRoomCallback) {
        //ignore
    }

    override fun onThunderVideoStopped(uid: String?) {
        MLog.info(TAG, "onRemoteVideoStopped uid:$uid, destroy:${isDestroy()}")
        if (StringUtils.isEmpty(uid) || isDestroy()) {
            return
        }
        // Stops from the anchor are always handled; in video mode those of other users are
        // ignored.
        val isAnchor = uid?.toLong() == contact.data.anchorUid
        if (!isAnchor && contact.data.isVideoMode) {
            return
        }
        synchronized(mStreamInfoLock) {
            // Every Thunder video stream of that uid is removed from both the holder and
            // mThunderTransStreams.
            val stoppedStreams = streamHolder.streams.filter { uid == it.uid && it.type == StreamType.STREAM_TYPE_THUNDER_VIDEO }
            if (stoppedStreams.isNotEmpty()) {
                streamHolder.streams.removeAll(stoppedStreams)
                mThunderTransStreams.removeAll(stoppedStreams)
                notifyInfoRemove(stoppedStreams, StreamType.STREAM_TYPE_THUNDER_VIDEO)
                val remainingVideoStream = streamHolder.streams.firstOrNull { it.type == StreamType.STREAM_TYPE_THUNDER_VIDEO }
                // When no Thunder video stream is left at all, listeners also get onNoStream.
                if (remainingVideoStream == null) {
                    notifyStreamEnd(StreamType.STREAM_TYPE_THUNDER_VIDEO)
                }
            }
        }
    }

    override fun onThunderStreamReady(uid: String, streams: List<StreamInfo>) {
        MLog.info(TAG, "onThunderStreamArrive uid:$streams, destroy:${isDestroy()}")
        if (streams.isEmpty() || isDestroy()) {
            return
        }
        // The shared lock serialises this with CDN line updates that also edit
        // streamHolder.streams.
        synchronized(mStreamInfoLock) {
            onThunderStreamAdd(uid, streams)
        }
    }

}
