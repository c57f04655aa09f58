/*
 * Previews a CDN stream inside a ThunderPlayerView supplied by the watcher manager. When the
 * stream is ready, the view is pushed to the background and watched as a swipe-list preview. When
 * the preview is fully shown, the currently watched view is brought back out of the background. On
 * destroy, watching stops for the stream's uid, and the stored view is taken out of the background
 * on the UI thread.
 */
package com.yy.voice.mediav1impl.preload

import android.view.ViewGroup
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.appbase.extensions.onUi
import com.yy.base.logger.MLog
import com.yy.base.utils.SystemUtils
import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.From
import com.yy.hiyo.voice.base.mediav1.bean.IMediaInterface
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.protocal.IWatcherManager

/**
 * 加载可以预览的cdn资源
 */
class PreLoadCdnVideo(watchManager: IWatcherManager?, media: IMediaInterface) : ICdnPreLoader(watchManager, media) {
    private val TAG = "PreLoadCdnVideo"
    private var view: ThunderPlayerView? = null
    override fun onCdnStreamReady(stream: StreamInfo?) {
        super.onCdnStreamReady(stream)
        // Non-CDN streams, and null streams, get no preview view at all.
        if (stream !is CdnStreamInfo) return
        view = watchManager?.getPreVideoView() as? ThunderPlayerView
        // The check is also true when the view is null; it throws only in environments where env
        // settings are shown.
        if (view !is ThunderPlayerView && SystemUtils.isShowEnvSetting()) {
            throw  RuntimeException("preview is null!!!")
        }
        // 非测试环境下没有预览View时不做预览
        if (view == null) return
        MLog.info(TAG, "onCdnStreamReady stream:$stream")
        // The view is placed in the background before playback is requested, so the stream starts
        // inside a hidden view.
        mediaInterface.addOrRemoveViewToBackground(view!!, true)
        watchManager?.watchLive(stream, view as ViewGroup, From.SWIPE_LIST_PREVIEW)
    }

    override fun setPreviewTotalShow() {
        val info = stream as? CdnStreamInfo
        if (info != null) {
            // This uses the manager's current watching view rather than the stored view.
            val currentView = watchManager?.getCurrentWatchingLive()?.getWatchingView()
            if (currentView != null) {
                MLog.info(TAG, "setPreviewTotalShow")
                mediaInterface.addOrRemoveViewToBackground(currentView, false)
            }
        }
    }

    override fun onDestroy() {
        // With no stream, onDestroy does nothing, including the view cleanup.
        if (stream != null) {
            MLog.info(TAG, "preload onDestroy")
            watchManager?.stopWatchLive(stream!!.uid)
            // The view is read when the posted block runs on the UI thread, not when onDestroy is
            // called.
            onUi {
                if (view != null) {
                    mediaInterface.addOrRemoveViewToBackground(view!!, false)
                }
            }
        }
    }
}
