package com.yy.voice.mediav1impl.room

import com.yy.appbase.live.LiveCallback
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import java.util.concurrent.CopyOnWriteArraySet

/** Who hears the watch events of a room's watchers (kept by YYVoiceImpl, shared by its rooms). */
class MediaRoomListeners {
    /**
     * Copy-on-write sets let callbacks be added or removed while a watcher iterates them on
     * another thread.
     */
    val liveCallbacks: MutableSet<LiveCallback> = CopyOnWriteArraySet()
    val remoteVideoCallbacks: MutableSet<IRemoteVideoStatsCallback> = CopyOnWriteArraySet()
    val lagCallbacks: MutableSet<OnLagCallback> = CopyOnWriteArraySet()
    /**
     * Told only about the stream a watcher is playing now.
     */
    val qualityListeners: MutableSet<OnLiveQualityListener> = CopyOnWriteArraySet()
    /** Asked for a lower code rate when the watched line lags. */
    @Volatile var lowerCodeRateFetcher: IKtvVideoService.LowerCodeRateFetcher? = null
}
