/*
 * Declares the calls a media room makes on one live-room session: joining and leaving a room,
 * adding and removing engine event listeners, media extra data and app messages, media and room
 * modes, and token renewal. The audio and video parts come from ILiveServiceBase.
 */
package com.yy.hiyo.voice.base.mediav1.service

import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import java.nio.ByteBuffer
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.channel.IChannelService
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

/** A live room session of the live-room SDK. Results are null when the SDK part is missing. */
interface ILiveService : ILiveServiceBase {
    /**
     * MediaRoom.join passes its own uid as both uid and userName, the room cid as sid, and its
     * byte token decoded as ISO-8859-1. The callback gets the enter result, or an error code with
     * a description.
     */
    fun joinRoom(
        uid: Long, userName: String?, sid: String, password: String? = null, token: String? = null,
        positionToken: String? = null, extend: String? = null,
        callback: IDataCallback<IChannelService.EnterChannelResult>? = null
    )

    fun leaveRoom(uid: Long, sid: String)
    fun leave(isPreLoad: Boolean)
    fun registerAbsThunderEventListener(listener: AbscThunderEventListener)
    fun unRegisterAbsThunderEventListener(listener: AbscThunderEventListener)
    fun setSceneId(sceneId: Long)
    fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback): Int?
    fun setParameters(options: String): Int?
    fun sendMediaExtraInfo(data: ByteBuffer, dataLen: Int): Int?
    fun sendUserAppMsgData(msgData: ByteArray): Int?
    fun setMediaMode(mode: Int): Int?
    fun setRoomMode(mode: Int)
    fun updateToken(token: ByteArray): Int?
}
