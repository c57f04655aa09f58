/*
 * Adapts the live-room component manager to ILiveService by forwarding each call to it. Joining
 * and leaving go to the manager directly. Broadcast-level calls go to the IBroadcastComponentApi,
 * which is looked up from the manager again on every call. The audio and video sub-services are
 * built lazily and share the same manager. When the manager is null or the component is not found,
 * a call does nothing, and methods that return Int? give null instead of a result code.
 */
package com.yy.voice.liveroom.yyliveroom

import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import com.yy.hiyo.voice.base.mediav1.service.IAudioLiveService
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.hiyo.voice.base.mediav1.service.IVideoLiveService
import java.nio.ByteBuffer
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.broadcast.IBroadcastComponentApi
import tv.athena.live.api.channel.IChannelService
import tv.athena.live.base.manager.LiveRoomComponentManager
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

/**
 * Desc: 语音YY组件的接口成员管理类
 */
internal class YYLiveService(private val mLiveRoomComponentManager: LiveRoomComponentManager?): ILiveService {
    // 音频接口实例
    private val mAudioLiveService: YYAudioLiveService by lazy {
        YYAudioLiveService(mLiveRoomComponentManager)
    }

    // 视频接口实例
    private val mVideoLiveService: YYVideoLiveService by lazy {
        YYVideoLiveService(mLiveRoomComponentManager)
    }

    /**
     * The first call here constructs the lazy audio service; later calls reuse it.
     */
    override fun getAudioLiveService(): IAudioLiveService = mAudioLiveService
    override fun getVideoLiveService(): IVideoLiveService = mVideoLiveService

    /**
     * 加入房间
     */
    override fun joinRoom(uid: Long, userName: String?, sid: String, password: String?,
                          token: String?, positionToken: String?, extend: String?,
                          callback: IDataCallback<IChannelService.EnterChannelResult>?) {
        // When the manager is null, nothing is forwarded, so the callback is never invoked and the
        // caller gets no result.
        mLiveRoomComponentManager?.joinRoom(uid, userName, sid, password, token, positionToken, extend, callback)
    }

    /**
     * 离开房间
     */
    override fun leaveRoom(uid: Long, sid: String) {
        mLiveRoomComponentManager?.leaveRoom(uid, sid)
    }

    /**
     * 离开房间
     */
    override fun leave(isPreLoad: Boolean) {
        mLiveRoomComponentManager?.leave(isPreLoad)
    }

    /**
     * ThunderEvent事件监听
     */
    override fun registerAbsThunderEventListener(listener: AbscThunderEventListener) {
        // The component is looked up on every call rather than cached; if it is absent, the
        // listener is silently not registered.
        mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.registerAbsThunderEventListener(listener)
    }
    /**
     * ThunderEvent事件取消监听
     */
    override fun unRegisterAbsThunderEventListener(listener: AbscThunderEventListener) {
        // This uses the same lookup as registration, so removal reaches the component only when it
        // is present at this moment.
        mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.unRegisterAbsThunderEventListener(listener)
    }

    override fun setSceneId(sceneId: Long) {
        mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.setSceneId(sceneId)
    }

    override fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback): Int? {
        // Null means the manager or the broadcast component was missing, which is distinct from
        // any status code the component itself returns.
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.setMediaExtraInfoCallback(callback)
    }

    override fun setParameters(options: String): Int? {
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.setParameters(options)
    }

    override fun sendMediaExtraInfo(data: ByteBuffer, dataLen: Int): Int? {
        // The buffer and dataLen are passed on unchanged; this layer does not check the length
        // against the buffer.
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.sendMediaExtraInfo(data, dataLen)
    }

    override fun sendUserAppMsgData(msgData: ByteArray): Int? {
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.sendUserAppMsgData(msgData)
    }

    override fun setMediaMode(mode: Int): Int? {
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.setMediaMode(mode)
    }

    override fun setRoomMode(mode: Int) {
        mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.setRoomMode(mode)
    }

    override fun updateToken(token: ByteArray): Int? {
        return mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)?.updateToken(token)
    }
}
