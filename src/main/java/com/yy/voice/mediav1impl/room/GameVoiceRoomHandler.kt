/*
 * Tracks one temporary sub-room join for a game voice room and relays the mixing of other rooms'
 * audio through the voice manager. Every public operation is queued onto the voice handler thread,
 * where it reads and writes the current joined and leaving room ids. A leave is completed in two
 * steps. tempLeaveRoom records the room id and the caller's callback, and the Thunder listener
 * registered at construction reports success from onLeaveRoom. A room id that does not match the
 * joined room is only logged as an error, and the operation goes ahead anyway.
 */
package com.yy.voice.mediav1impl.room

import com.thunder.livesdk.ThunderEventHandler.RoomStats
import com.yy.appbase.account.AccountUtil
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.extensions.getList
import com.yy.appbase.util.LogToast
import com.yy.base.utils.StringUtils
import com.yy.hiyo.voice.base.mediav1.bean.IGameVoiceRoomHandler
import com.yy.hiyo.voice.base.mediav1.bean.JoinRoomData
import com.yy.hiyo.voice.base.mediav1.protocal.IVoiceManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.yyvoicemanager.VoiceHandlerThread

import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService.EnterChannelResult

import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

class GameVoiceRoomHandler(
    val cid: String, val liveService: ILiveService,
    val voiceManager: IVoiceManager
) : IGameVoiceRoomHandler {
    /**
     * Empty means no sub-room is joined. It is set only when a join succeeds, and cleared by a
     * leave request or a completed leave.
     */
    internal var mCurrentJoinedSubRoom: String = ""
    private var mCurrentLeavingSubRoom = ""
    /**
     * Pending callback for the leave in progress. onLeaveRoom clears it after firing, so each
     * callback is called at most once.
     */
    private var mLeavingRoomCallback: ICommonCallback<String>? = null

    /**
     * The tag carries this handler's cid, so logs from several game rooms can be told apart.
     */
    internal val logToast = LogToast("GameVoiceRoomHandler_${cid}" )

    private val listener = object : AbscThunderEventListener() {
        override fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {
            super.onJoinRoomSuccess(room, uid, elapsed)
            logToast.logInfoToast("onJoinRoomSuccess room:${room}, uid:${uid}, elapsed:${elapsed}")
        }

        override fun onLeaveRoom(status: RoomStats?) {
            super.onLeaveRoom(status)
            logToast.logInfoToast("onLeaveRoom status:$status, leaving id:$mCurrentLeavingSubRoom")
            // Both values must be set, so a room leave that tempLeaveRoom did not start just logs.
            // For example, a second onLeaveRoom for the same room finds the callback null and does
            // nothing.
            if (StringUtils.isNotEmpty(mCurrentLeavingSubRoom) && mLeavingRoomCallback != null) {
                mLeavingRoomCallback?.onSuccess(mCurrentLeavingSubRoom)
                mLeavingRoomCallback = null
                mCurrentJoinedSubRoom = ""
            }
        }
    }

    init {
        // The listener is attached while the handler is constructed, so leave events can be seen
        // from the start.
        liveService.registerAbsThunderEventListener(listener)
    }

    override fun tempJoinRoom(data: JoinRoomData, callback: ICommonCallback<JoinRoomData>?) {
        VoiceHandlerThread.executeInVoiceThread {

            // The current account uid is given twice, once as a number and once as a string.
            liveService.joinRoom(
                AccountUtil.getUid(), "${AccountUtil.getUid()}",
                data.cid,
                token = data.token,
                callback = object : IDataCallback<EnterChannelResult> {
                    override fun onDataLoaded(result: EnterChannelResult) {
                        // The caller is notified before mCurrentJoinedSubRoom records the new
                        // room.
                        callback?.onSuccess(data)
                        mCurrentJoinedSubRoom = data.cid
                        logToast.logInfoToast("tempJoinRoom onDataLoaded $data")
                    }

                    override fun onDataNotAvailable(errorCode: Int, desc: String) {
                        callback?.onFail(errorCode, desc)
                        logToast.logInfoToast("tempJoinRoom onDataNotAvailable code:$errorCode, desc:$desc!!!")
                    }
                }
            )
        }
    }

    override fun tempLeaveRoom(cid: String, callback: ICommonCallback<String>?) {
        VoiceHandlerThread.executeInVoiceThread {
            logToast.logInfoToast("tempLeaveRoom cid:$cid, cueJoin:$mCurrentJoinedSubRoom")
            // A mismatch is only logged. The leave is still sent for the cid that was passed in.
            if (!StringUtils.equals(cid, mCurrentJoinedSubRoom)) {
                logToast.logErrorToast("tempLeaveRoom error!!!")
            }
            mCurrentLeavingSubRoom = cid
            mLeavingRoomCallback = callback

            liveService.leaveRoom(AccountUtil.getUid(), cid)
            // Cleared right after the request, without waiting for onLeaveRoom. Calls queued after
            // this one see no joined room.
            mCurrentJoinedSubRoom = ""
        }
    }

    override fun startPublishVoice(cid: String) {
        VoiceHandlerThread.executeInVoiceThread({
            logToast.logInfoToast("startPublishVoice cid:${cid}, cur:$mCurrentJoinedSubRoom")
            if (!StringUtils.equals(cid, mCurrentJoinedSubRoom)) {
                logToast.logErrorToast("startPublishVoice error!!!cid:$cid, mCurrentJoinedSubRoom:$mCurrentJoinedSubRoom")
            }
            // Passing false turns off the stop on the local audio stream, so the microphone is
            // published. stopPublishVoice passes true.
            liveService.audioLiveService.stopLocalAudioStream(false)
        })
    }

    override fun stopPublishVoice(cid: String) {
        VoiceHandlerThread.executeInVoiceThread({
            logToast.logInfoToast("stopPublishVoice cid:${cid}, cur:$mCurrentJoinedSubRoom")
            if (!StringUtils.equals(cid, mCurrentJoinedSubRoom)) {
                logToast.logErrorToast("stopPublishVoice error!!!cid:$cid, mCurrentJoinedSubRoom:$mCurrentJoinedSubRoom")
            }
            liveService.audioLiveService.stopLocalAudioStream(true)
        })
    }

    override fun subscribeLiveRoom(cid: String, uids: MutableList<Long>) {
        VoiceHandlerThread.executeInVoiceThread {
            logToast.logInfoToast("subscribeLiveRoom cid:$cid, uids:${uids.getList()}")
            // The subscription goes ahead before the check, so subscribing to the joined room
            // itself is logged but not prevented.
            voiceManager.subscribeOtherRoomVoice(cid = cid, mutableList = uids, startMix = true)
            if (StringUtils.equals(cid, mCurrentJoinedSubRoom)) {
                logToast.logErrorToast("subscribeLiveRoom error!!! cid equals joined channel")
            }
        }
    }

    override fun unSubscribeLiveRoom(cid: String, uids: MutableList<Long>) {
        VoiceHandlerThread.executeInVoiceThread {
            logToast.logInfoToast("unSubscribeLiveRoom cid:$cid, uids:${uids.getList()}")
            voiceManager.unsubscribeOtherRoomVoice(cid = cid, mutableList = uids)
            if (StringUtils.equals(cid, mCurrentJoinedSubRoom)) {
                logToast.logErrorToast("unSubscribeLiveRoom error!!! cid equals joined channel")
            }
        }
    }

    override fun unSubscribeLiveRooms(mSubScribeRoomIds: HashSet<String>) {
        // copy the ids now, the set may change before the voice thread runs
        val roomIds = mSubScribeRoomIds.toMutableSet()
        VoiceHandlerThread.executeInVoiceThread({
            roomIds.forEach {
                // Each room is unsubscribed by id alone, without a uid list.
                voiceManager.unsubscribeOtherRoomVoice(it)
            }
        })
    }

    override fun destroyGame(reason: Int) {

    }
}
