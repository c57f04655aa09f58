package com.yy.voice.liveroom.yyliveroom

import com.yy.hiyo.voice.base.mediav1.service.IAudioLiveService
import tv.athena.live.api.broadcast.IBroadcastComponentApi
import tv.athena.live.base.manager.LiveRoomComponentManager

/** Audio calls of a room, through the broadcast component; -1 (or nothing) when manager or component is missing. */
internal class YYAudioLiveService(private val mLiveRoomComponentManager: LiveRoomComponentManager?) : IAudioLiveService {
    /**
     * Looked up on every call, so a component added later is used; null when missing.
     */
    private val api: IBroadcastComponentApi?
        get() = mLiveRoomComponentManager?.getOtherComponentApi(IBroadcastComponentApi::class.java)

    override fun stopLocalAudioStream(stop: Boolean) {
        // Does nothing when there is no broadcast component.
        api?.stopLocalAudioStream(stop)
    }

    override fun addSubscribe(cid: String, uid: String): Int = api?.addSubscribe(cid, uid) ?: -1

    override fun removeSubscribe(cid: String, uid: String): Int = api?.removeSubscribe(cid, uid) ?: -1
}
