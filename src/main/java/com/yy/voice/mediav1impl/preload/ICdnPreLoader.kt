package com.yy.voice.mediav1impl.preload

import com.yy.hiyo.voice.base.mediav1.bean.IMediaInterface
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.callback.IWatchLiveCallback
import com.yy.hiyo.voice.base.mediav1.protocal.IWatcherManager

/**
 * Swipe-list preview of a room's CDN stream through the room's [watchManager]. Set as the stream
 * manager's watch-live callback it gets the room's first stream once there is one.
 */
abstract class ICdnPreLoader(val watchManager: IWatcherManager?, val mediaInterface: IMediaInterface) : IWatchLiveCallback {
    /** The stream handed over last; null after onDestroy. */
    var stream: StreamInfo? = null

    /**
     * Subclasses call super to keep [stream]; null clears it as onDestroy does.
     */
    open fun onCdnStreamReady(stream: StreamInfo?) {
        this.stream = stream
    }

    override fun onStreamReady(stream: StreamInfo) {
        onCdnStreamReady(stream)
    }

    /** The preview is shown in full. */
    abstract fun setPreviewTotalShow()

    /**
     * Subclasses call super so that [stream] reads null afterwards.
     */
    open fun onDestroy() {
        stream = null
    }
}
