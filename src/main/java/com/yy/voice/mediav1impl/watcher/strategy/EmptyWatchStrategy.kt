/*
 * A watch strategy that does nothing: startWatchVideo returns null for any uid, code rate or
 * container, and the stream-loss and video-mode hooks have empty bodies.
 */
package com.yy.voice.mediav1impl.watcher.strategy

import android.view.ViewGroup
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.mediav1.bean.IMediaRoom
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.protocal.WatchLiveStrategy

/** A strategy that watches nothing. */
internal class EmptyWatchStrategy(room: IMediaRoom) : WatchLiveStrategy(room) {
    /**
     * The result is null whatever the arguments, so callers get no StreamInfo, the callback is not
     * called and nothing is added to the container.
     */
    override fun startWatchVideo(uid: Long, codeRate: String, container: ViewGroup, callback: OnNoMatchCodeRateCallback?,
                                 waitForTimeout: Boolean): StreamInfo? = null

    override fun onNoStream(holder: StreamHolder, type: StreamType) {}

    override fun bizChangeToVideoMode(videoMode: Boolean) {}
}
