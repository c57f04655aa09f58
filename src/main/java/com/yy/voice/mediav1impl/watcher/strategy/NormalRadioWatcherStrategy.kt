/*
 * Picks and opens a live stream line for a personal radio room, and steps down to another stream
 * subtype when the targeted one is lost. startWatchVideo either opens the best matching line at
 * once or stores a replay of itself in mStartLiveTask. onStreamArrive runs that replay when a
 * stream of the target subtype appears, and otherwise tries to notify an open. When video mode
 * finds no line, a shared timeoutTask is posted that opens any stream of the watched uid after 8
 * seconds. That task is cancelled when a line is found through checkNotifyStreamOpen, when video
 * mode is left, on stop and on stopWatchVideo.
 */
package com.yy.voice.mediav1impl.watcher.strategy

import android.view.ViewGroup
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.ToastUtils
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.protocal.WatchLiveStrategy
import com.yy.voice.mediav1impl.VideoUtils

internal class NormalRadioWatcherStrategy(room: IMediaRoom) : WatchLiveStrategy(room) {
    // pending start-watch task, run once the target stream arrives
    private var mStartLiveTask: Runnable? = null
    /**
     * Set by bizChangeToVideoMode and passed to VideoUtils matching; together with mWatchUid it
     * decides whether stream events are handled at all.
     */
    private var videoMode = false
    /////////////////////////////////control video mode/////////////////////////////////////////
    private val WAIT_CHECK_STREAM_GAP: Long = 8000 //超时mic的检测时间间隔 //8s
    /////////////////////////////////control video mode end/////////////////////////////////////

    override fun onStreamArrive(holder: StreamHolder, added: List<StreamInfo>, type: StreamType) {
        super.onStreamArrive(holder, added, type)
        MLog.info(TAG, "onStreamArrive type[$type], targetStream[$mTargetStream]")
        if (!isRightState()) return
        val target = added.firstOrNull {
            it.subType == mTargetStream
        }
        target?.run {
            // A pending start from startWatchVideo takes priority: it is cleared before it runs, so
            // a replay that still finds no line leaves its own pending start for a later arrival;
            // only with no pending task is an open notified.
            mStartLiveTask?.run {
                removeTimeOutCheck()
                mStartLiveTask = null
                run()
            } ?: run {
                checkNotifyStreamOpen(mTargetStream, added)
            }
        }
    }

    /**
     * Events are handled only if a uid is being watched or video mode is off. For example,
     * videoMode true with mWatchUid 0 after stopWatchVideo makes every handler return early.
     */
    private fun isRightState(): Boolean {
        return mWatchUid > 0 || !videoMode
    }

    /**
     * Looks among the given streams for the best line matching the subtype, watched uid and mode.
     * A null subtype or no match leaves any queued timeout in place.
     */
    private fun checkNotifyStreamOpen(type: StreamSubType?, added: List<StreamInfo>) {
        if (!isRightState()) return
        type?.let {
            val bestMatch =
                VideoUtils.getBestMatchLineInfo(
                    type,
                    mWatchUid,
                    added,
                    videoMode
                )
            bestMatch?.run {
                removeTimeOutCheck()
                notifyStreamStateChange(bestMatch, false)
            }
        }
    }

    override fun onNoStream(holder: StreamHolder, type: StreamType) {
        val rightState = isRightState()
        MLog.info(
            TAG,
            "onNoStream rightState:$rightState, type:$type, mTargetStream:$mTargetStream"
        )
        if (!rightState) return
        mTargetStream?.run {
            // run is inline, so this return leaves onNoStream: losing a stream of another type
            // leaves the target unchanged.
            if (type != mTargetStream?.type) return
            isPLaying = false
            // Steps down one subtype per loss: DASH or THUNDER_TRANS moves to CDN_FLV, and a lost
            // CDN_FLV moves to THUNDER_RAW. So DASH lost twice ends on THUNDER_RAW, and any other
            // subtype stays as it is.
            when (mTargetStream) {
                StreamSubType.STREAM_SUBTYPE_CDN_FLV -> {
                    mTargetStream = StreamSubType.STREAM_SUBTYPE_THUNDER_RAW
                }
                StreamSubType.STREAM_SUBTYPE_CDN_DASH, StreamSubType.STREAM_SUBTYPE_THUNDER_TRANS -> {
                    mTargetStream = StreamSubType.STREAM_SUBTYPE_CDN_FLV
                }
                else -> { }
            }
            // Retries against every stream the holder still has, not only newly added ones.
            checkNotifyStreamOpen(mTargetStream, holder.streams)
        }
    }

    override fun bizChangeToVideoMode(videoMode: Boolean) {
        MLog.info(TAG, "bizChangeToVideoMode videoMode:$videoMode")
        this.videoMode = videoMode
        if (videoMode) {
            // 视频打开后去检查;
            removeTimeOutCheck()
            val curList =
                room.streamManager?.streamHolder?.streams ?: listOf()
            // An empty code rate leaves the choice to uid and target subtype; with no match, the 8
            // s fallback is started.
            val target = VideoUtils.getBestMatchLineInfo("", curList, mWatchUid,
                mTargetStream!!
            )
            if (target != null) {
                notifyStreamStateChange(target, false)
            } else {
                MLog.info(TAG, "wait uid:$mWatchUid")
                postTimeOutCheck()
            }
        } else {
            // 视频关闭，并且监听已经停止
            mStartLiveTask = null
            removeTimeOutCheck()
        }
    }

    /**
     * 更新视频超时检测
     */
    private fun postTimeOutCheck() {
        // Removing before posting makes a repeated call replace the queued check instead of adding
        // a second one.
        removeTimeOutCheck()
        YYTaskExecutor.execute(
            timeoutTask,
            WAIT_CHECK_STREAM_GAP
        )
    }

    private val timeoutTask = Runnable {
        if (!isRightState()) {
            MLog.error(TAG, "timeoutTask error!!!")
            return@Runnable
        }
        val bestMatchLineInfo =
            room.streamManager?.streamHolder?.streams?.firstOrNull {
                it.uid.toLong() == mWatchUid
            }
        bestMatchLineInfo?.run {
            updateStreamType(bestMatchLineInfo.subType)
            MLog.info(TAG, "timeoutTask notify stream open uid:$mWatchUid")
            notifyStreamStateChange(bestMatchLineInfo, false)
        }
    }

    /**
     * 清除超时去检测
     */
    private fun removeTimeOutCheck() {
        YYTaskExecutor.removeTask(
            timeoutTask
        )
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun startWatchVideo(
        uid: Long,
        codeRate: String,
        container: ViewGroup,
        callback: OnNoMatchCodeRateCallback?,
        waitForTimeout: Boolean
    ): StreamInfo? {
        super.startWatchVideo(uid, codeRate, container, callback, waitForTimeout)
        MLog.info(TAG, "startWatchVideo codeRate[$codeRate], isPLaying[$isPLaying]")
        // 主线不存在,切换
        if (curStream != null) {
            // A line that is already chosen and playing is kept, and null is returned; a chosen
            // but stopped line is searched again.
            if (isPLaying) return null
            //  else 继续
        }
        val curList = room.streamManager?.streamHolder?.streams ?: listOf()
        val target = VideoUtils.getBestMatchLineInfo(codeRate, curList, uid,
            mTargetStream!!
        )
        target?.let {
            curStream = target
            MLog.info(TAG, "startWatchVideo bestMatchLineInfo:$target")
            room.watcherManager?.watchLive(target, container, From.NORMAL)
            if (RuntimeContext.sIsDebuggable) {
                val strMsg = getDebugStreamInfo(target)
                ToastUtils.showToast(
                    RuntimeContext.sApplicationContext,
                    strMsg,
                    0
                )
                callback?.codeRadeChangeInfo(strMsg)
            }
        } ?: run {
            MLog.error(TAG, "startWatchVideo with no stream!!!!")
            // Replays this call with the same arguments once onStreamArrive sees the target
            // subtype. bizChangeToVideoMode(false) and stopWatchVideo discard it.
            mStartLiveTask = Runnable {
                MLog.info(TAG, "pending start watch execute")
                startWatchVideo(uid, codeRate, container, callback, waitForTimeout)
            }
            curStream = null
        }
        return target
    }

    override fun stopWatchVideo(uid: Long) {
        super.stopWatchVideo(uid)
        curStream = null
        MLog.info(TAG, "stopWatchVideo uid:$uid")
        removeTimeOutCheck()
        mStartLiveTask = null
        // With the uid at 0, isRightState is false in video mode, so stream events are ignored
        // until mWatchUid is set again.
        mWatchUid = 0L
    }

    override fun stop() {
        super.stop()
        removeTimeOutCheck()
    }
}
