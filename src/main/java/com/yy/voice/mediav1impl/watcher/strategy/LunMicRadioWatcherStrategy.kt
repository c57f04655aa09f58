/*
 * Chooses which stream of the watched user a "LunMic" radio room plays, preferring that user's CDN
 * stream. A CDN arrival for the watched uid is notified at once. A thunder video arrival instead
 * forces a line-info refresh and posts a five-second TimeOutTask, which then notifies whatever
 * stream of that uid exists. updateWatchUid runs the same CDN-first choice over the cached
 * streams. The fields checkingUid and pending are shared by postTimeOutCheck, removeTimeOutCheck
 * and the task itself, and stop clears them.
 */
package com.yy.voice.mediav1impl.watcher.strategy

import android.view.ViewGroup

import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.ToastUtils
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.cdnType
import com.yy.hiyo.voice.base.mediav1.bean.thunderType
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.protocal.WatchLiveStrategy
import com.yy.voice.mediav1impl.VideoUtils

class LunMicRadioWatcherStrategy(room: IMediaRoom) : WatchLiveStrategy(room) {

    /**
     * One instance is reused for every check, so YYTaskExecutor.removeTask can cancel it by
     * identity.
     */
    private val timeoutTask = TimeOutTask()
    //厅里等待cdn流出现的时长
    private val WAIT_CHECK_STREAM_GAP = 5 * 1000L

    override fun onStreamArrive(
        holder: StreamHolder,
        added: List<StreamInfo>,
        type: StreamType
    ) {
        super.onStreamArrive(holder, added, type)
        MLog.info(TAG, "onStreamArrive type[$type], targetStream[$mTargetStream]")
        // Only the first added stream whose uid matches the watched uid is used; streams of other
        // types are ignored.
        added.firstOrNull { it.uid == mWatchUid.toString() }?.let {
            if (type == StreamType.STREAM_TYPE_CDN_AV) {
                MLog.info(
                    TAG,
                    "onStreamArrive find target uid:$mWatchUid's cdn stream, notify now"
                )
                // Cancels any pending thunder fallback so it cannot replace the CDN stream
                // notified here.
                removeTimeOutCheck()
                notifyStreamStateChange(it, false)
            } else if (type == StreamType.STREAM_TYPE_THUNDER_VIDEO) {
                MLog.info(
                    TAG,
                    "onStreamArrive find target uid:$mWatchUid's thunder stream, waiting cdn start"
                )
                // The refresh asks for fresh line info so the CDN stream can arrive before the
                // timeout fires.
                room.streamManager?.forceRefreshLineInfo()
                postTimeOutCheck(mWatchUid)
            }
        }
    }

    override fun updateWatchUid(uid: Long) {
        // Only a switch from one nonzero uid to a different one notifies the current stream with
        // true; the first watch (0) or re-watching the same uid skips it.
        if (mWatchUid != 0L && mWatchUid != uid) {
            curStream?.let {
                notifyStreamStateChange(it, true)
            }
        }
        // Forces the FLV subtype before the base class records the new uid.
        updateStreamType(StreamSubType.STREAM_SUBTYPE_CDN_FLV)
        super.updateWatchUid(uid)

        // Keeps the first CDN and the first thunder stream of the uid. CDN wins; a thunder-only
        // result starts the timeout; neither means waiting for onStreamArrive.
        fun checkCache() {
            removeTimeOutCheck()
            var cdnStream: StreamInfo? = null
            var thunderStream: StreamInfo? = null
            room.streamManager?.streamHolder?.streams?.forEach {
                if (it.uid == uid.toString()) {
                    if (it.type == cdnType && cdnStream == null) {
                        cdnStream = it
                    } else if (it.type == thunderType && thunderStream == null) {
                        thunderStream = it
                    }
                }
            }
            if (cdnStream != null) {
                notifyStreamStateChange(cdnStream!!, false)
            } else if (thunderStream != null) {
                postTimeOutCheck(uid)
            } else {
                MLog.info(TAG, "wait uid:$uid")
            }
        }

        // A pending check for the same uid keeps running rather than restarting its five-second
        // window; any other case rescans the cache.
        if (timeoutTask.pending) {
            if (timeoutTask.checkingUid == uid) {
                MLog.info(TAG, "uid:$uid is checking wait time out")
            } else {
                checkCache()
            }
        } else {
            checkCache()
        }
    }

    /**
     * Removing first keeps at most one scheduled check, and the state is set before scheduling so
     * run sees it.
     */
    private fun postTimeOutCheck(uid: Long) {
        removeTimeOutCheck()

        timeoutTask.checkingUid = uid
        timeoutTask.pending = true
        YYTaskExecutor.execute(timeoutTask, WAIT_CHECK_STREAM_GAP)
    }

    private fun removeTimeOutCheck() {
        timeoutTask.checkingUid = 0
        timeoutTask.pending = false
        YYTaskExecutor.removeTask(timeoutTask)
    }

    /**
     * Both CDN_DASH and THUNDER_TRANS are mapped to CDN_FLV; every other subtype passes through.
     */
    override fun updateStreamType(streamSubType: StreamSubType) {
        //目前不使用dash cdn
        if (streamSubType != StreamSubType.STREAM_SUBTYPE_CDN_DASH && streamSubType != StreamSubType.STREAM_SUBTYPE_THUNDER_TRANS) {
            super.updateStreamType(streamSubType)
        } else {
            super.updateStreamType(StreamSubType.STREAM_SUBTYPE_CDN_FLV)
        }
    }

    private fun isRightState(): Boolean {
        return mWatchUid > 0
    }

    override fun startWatchVideo(
        uid: Long,
        codeRate: String,
        container: ViewGroup,
        callback: OnNoMatchCodeRateCallback?,
        waitForTimeout: Boolean
    ): StreamInfo? {
        super.startWatchVideo(uid, codeRate, container, callback, waitForTimeout)
        // Uses an empty list when there is no stream holder, and falls back to FLV when no target
        // subtype is set.
        curStream = VideoUtils.getBestMatchLIneInfoForLunMic(
            codeRate, room.streamManager?.streamHolder?.streams
                ?: listOf(), uid, mTargetStream ?: StreamSubType.STREAM_SUBTYPE_CDN_FLV
        )
        if (curStream != null) {
            MLog.info(TAG, "startWatchVideo info:$curStream")
            room.watcherManager?.watchLive(curStream!!, container, From.NORMAL)

            // Only debuggable builds show the chosen rate, or the source-stream label, as a toast
            // and through the callback.
            if (RuntimeContext.sIsDebuggable) {
                val strMsg = if (curStream is CdnStreamInfo) {
                    "cdn观看:${(curStream as CdnStreamInfo).codeRate}"
                } else {
                    "源流观看"
                }
                ToastUtils.showToast(RuntimeContext.sApplicationContext, strMsg, 0)
                callback?.codeRadeChangeInfo(strMsg)
            }
        } else {
            MLog.error(TAG, "startWatchVideo with no stream!!!!")
        }
        return curStream
    }

    inner class TimeOutTask : Runnable {
        var checkingUid: Long = 0
        var pending = false

        override fun run() {
            // Fires only while a uid is watched and this check is still pending. It takes the
            // first stream of that uid of any type and adopts its subtype.
            if (isRightState() && checkingUid > 0 && pending) {
                val info = room.streamManager?.streamHolder?.streams?.find {
                    it.uid.toLong() == checkingUid
                }
                if (info != null) {
                    updateStreamType(info.subType)
                    notifyStreamStateChange(info, false)
                    pending = false
                    checkingUid = 0
                } else {
                    // pending stays true here, so a later updateWatchUid for the same uid keeps
                    // waiting instead of rescanning.
                    MLog.error(TAG, "not match stream!!! uid:$checkingUid")
                }
            } else {
                MLog.info(
                    TAG,
                    "timeoutTask isRightState error!!! checkingUid:$checkingUid, pending:$pending"
                )
            }
        }
    }

    override fun stop() {
        super.stop()
        // Runs after the base stop so that no timeout fires after watching ends.
        removeTimeOutCheck()
    }

}
