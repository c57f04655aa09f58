/*
 * Preloads a CDN stream without attaching any view, then promotes it to a real CDN watch once the
 * preview is fully shown. On destroy, it stops the preload through InnerMediaService, but only
 * when the watcher manager is a VoiceRoomLiveManager.
 */
package com.yy.voice.mediav1impl.preload

import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.IMediaInterface
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.protocal.IWatcherManager
import com.yy.voice.mediav1impl.room.VoiceRoomLiveManager
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService

/**
 * 加载cdn资源预览
 */
class PreLoadCdnResource(manager: IWatcherManager?, media: IMediaInterface) : ICdnPreLoader(manager, media) {

    private val TAG = "PreLoadCdnResource"
    override fun onCdnStreamReady(stream: StreamInfo?) {
        // The base class handles the stream first; the preload request then goes to the manager
        // only for a non-null stream.
        super.onCdnStreamReady(stream)
        if (stream != null) {
            MLog.info(TAG, "onCdnStreamReady stream:$stream")
            watchManager?.preLoadStream(stream)
        }
    }

    override fun setPreviewTotalShow() {
        // Only CdnStreamInfo streams are promoted to a live watch; any other stream type is
        // ignored.
        val info = stream as? CdnStreamInfo
        if (info != null) {
            MLog.info(TAG, "setPreviewTotalShow")
            watchManager?.preWatchCdnLive(info)
        }
    }

    override fun onDestroy() {
        // The type check smart-casts watchManager so that getLiveService can be reached; other
        // manager types skip stopping the preload.
        if (watchManager is VoiceRoomLiveManager) {
            MLog.info(TAG, "preload onDestroy")
            InnerMediaService.stopPreloadVideo(watchManager.getLiveService())
        }
        // The base cleanup runs after the preload is stopped, so the manager is still usable
        // during the stop.
        super.onDestroy()
    }

}
