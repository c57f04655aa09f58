/*
 * Positions one player view per video-open user in a grid, binds each to the Thunder engine as the
 * local or a remote video, and keeps the seat overlay, the layout listeners and an optional SVGA
 * light effect in step with it. The public calls capture their arguments and post the work through
 * ui, and the engine callbacks do the same, so users, videoViews, loadings and listeners are
 * changed only inside posted blocks. initMultipleVideoContainer must run first: until it sets
 * watchView and micView, layout does nothing. Each layout pass compares the wanted videos with
 * videoViews and then hands the positions to the overlay and to the listeners. release undoes all
 * of it.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.opensource.svgaplayer.hago.SVGAImageView
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEventHandler
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.appbase.extensions.removeSelfFromParent
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.ResolutionUtils
import com.yy.framework.core.ui.svga.SvgaLoader
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.VideoPositionWrapper
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views.IMicViewEventHandler
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views.LoadingView
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views.MicViewContainer

/**
 * Multi-video room: a watch layer holding one rendered video per user with video open, and the
 * MicViewContainer seat overlay above it. Users sit in a grid of [COLUMNS] square cells by
 * MicInfo.index; a video fills its cell, a seat without video is a round view half the cell wide,
 * centred in it. Every call does its view work posted to the main thread, in call order.
 */
internal class MultiVideoWatcher(private val engine: ThunderEngine, private val myUid: () -> Long) {

    companion object {
        const val TAG = "MultiVideoWatcher"
        /**
         * Grid example: a host 1080 wide gives 360-pixel cells, and index 4 sits at column 1, row
         * 1, so x=360 and y=360.
         */
        const val COLUMNS = 3
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }

    @Volatile
    private var watchView: YYFrameLayout? = null
    @Volatile
    private var micView: MicViewContainer? = null
    /** The FrameLayout the watch layer sits in; its width sizes the grid. */
    private var host: ViewGroup? = null
    private var lightView: SVGAImageView? = null
    /**
     * An entry exists exactly while its player view is attached to the watch layer, because
     * updateVideoViews adds both together and stopVideo removes both together.
     */
    private val videoViews = LinkedHashMap<Long, View>()
    /**
     * Holds loading overlays for remote videos only. An entry leaves when the engine reports that
     * uid's first play or when its video stops.
     */
    private val loadings = HashMap<Long, LoadingView>()
    private val listeners = ArrayList<OnVideoLayoutChangeListener>()
    private var users: List<MicInfo> = emptyList()
    /**
     * The positions from the last layout pass, replayed to a listener registered with
     * notifyWhenAdd. It is null before the first pass and after release.
     */
    private var lastVideos: ArrayList<VideoPositionWrapper>? = null

    /**
     * Added to the engine in initMultipleVideoContainer and removed in release. Each callback
     * hands its view work to ui instead of touching views itself.
     */
    private val engineHandler = object : ThunderEventHandler() {
        override fun onRemoteVideoPlay(uid: String?, width: Int, height: Int, elapsed: Int) {
            // A null or non-numeric uid is ignored.
            val id = uid?.toLongOrNull() ?: return
            ui { loadings.remove(id)?.hideLoading() }
        }

        override fun onPlayVolumeIndication(volumes: MutableMap<String, Int>?) {
            // The map is copied before posting, so later changes by the caller cannot alter what
            // updateSpeaking sees. A null map is dropped.
            val copy = HashMap(volumes ?: return)
            ui { updateSpeaking(copy) }
        }
    }

    private fun ui(block: () -> Unit) {
        YYTaskExecutor.postToMainThread(Runnable(block))
    }

    fun initMultipleVideoContainer(viewGroup: FrameLayout, bgBitmap: Bitmap?, eventHandler: IMultiVideoEventHandler?,
                                   micContainer: ViewGroup?, config: MultiVideoConfig) = ui {
        // Any earlier container is torn down first, so calling init twice leaves one watch layer,
        // one overlay and one engine handler registration.
        release()
        val ctx = viewGroup.context
        val watch = YYFrameLayout(ctx)
        if (bgBitmap != null) watch.background = BitmapDrawable(ctx.resources, bgBitmap)
        viewGroup.addView(watch, MATCH, MATCH)
        val mic = MicViewContainer(ctx)
        mic.initHandler(object : IMicViewEventHandler {
            override val channelId: String
                get() = config.channelId

            override fun onVideoClick(uid: Long) {
                eventHandler?.onVideoClick(uid)
            }
        })
        (micContainer ?: viewGroup).addView(mic, MATCH, MATCH)
        host = viewGroup
        watchView = watch
        micView = mic
        engine.addEventHandler(engineHandler)
    }

    fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>) {
        // The list is copied on the caller's thread, so the posted layout uses it as it was at
        // call time.
        val copy = ArrayList(livingUsers)
        ui {
            users = copy
            layout()
        }
    }

    fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean) = ui {
        // Duplicate registrations are ignored. With notifyWhenAdd, the new listener gets a copy of
        // the last positions, or nothing if no layout has run yet.
        if (!listeners.contains(listener)) listeners.add(listener)
        if (notifyWhenAdd) lastVideos?.let { listener.onVideoLayoutChange(ArrayList(it)) }
    }

    fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener) = ui {
        listeners.remove(listener)
    }

    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) {
        val copy = ArrayList(micStatus)
        ui { micView?.updateMultiMicStatus(copy) }
    }

    fun showUserInfoOnMic() = ui { micView?.showUserInfoOnMic() }

    fun hideUserInfoOnMic() = ui { micView?.hideUserInfoOnMic() }

    /** Mini mode moves the watch layer into [container], hides the seat overlay and lays out again. */
    fun updateMultiVideoMini(container: FrameLayout, mini: Boolean) = ui {
        val watch = watchView ?: return@ui
        // The layer is re-parented only when it sits elsewhere. Index 0 places it beneath the
        // children container already has.
        if (watch.parent !== container) {
            watch.removeSelfFromParent()
            container.addView(watch, 0, FrameLayout.LayoutParams(MATCH, MATCH))
        }
        // This also runs when mini is false, so container's width now sizes the grid in both
        // modes.
        host = container
        micView?.visibility = if (mini) View.GONE else View.VISIBLE
        layout()
    }

    fun getMultiLiveWatchView(): YYFrameLayout? = watchView

    fun getMultiVideoMicView(): YYFrameLayout? = micView

    fun showLightEffectView(data: MultiVideoLightItemData) = ui {
        val parent = host ?: return@ui
        // A missing name is logged, and any light effect already showing keeps running.
        if (data.svgaName.isNullOrEmpty()) {
            MLog.error(TAG, "showLightEffectView without svgaName")
            return@ui
        }
        // Only one light view exists at a time: the old one is stopped and removed before the new
        // one is added on top of host.
        closeLight()
        val view = SVGAImageView(parent.context)
        parent.addView(view, MATCH, MATCH)
        lightView = view
        SvgaLoader.load(view, data.svgaName, true)
    }

    fun closeLightEffectView() = ui { closeLight() }

    fun stopMultiVideo() = ui { release() }

    private fun layout() {
        val watch = watchView ?: return
        val mic = micView ?: return
        val hostWidth = host?.width ?: 0
        // Before the host is measured its width is 0, so the screen width is used instead, for
        // example 1080 / 3 = 360. Integer division drops any remainder.
        val cell = (if (hostWidth > 0) hostWidth else ResolutionUtils.getScreenWidth(watch.context)) / COLUMNS
        val videos = ArrayList<VideoPositionWrapper>()
        val seats = ArrayList<VideoPositionWrapper>()
        for (user in users) {
            // A negative index is logged and skipped, so that user gets neither a video nor a
            // seat.
            if (user.index < 0) {
                MLog.error(TAG, "uid ${user.uid} has no seat index: ${user.index}")
                continue
            }
            val x = user.index % COLUMNS * cell
            val y = user.index / COLUMNS * cell
            if (user.videoOpen) {
                videos.add(VideoPositionWrapper(user.uid, cell, cell, x, y))
            } else {
                // Seat example: a 360 cell gives side 180 and offset (360-180)/2 = 90, so index 0
                // sits at (90, 90) with size 180.
                val side = cell / 2
                seats.add(VideoPositionWrapper(user.uid, side, side, x + (cell - side) / 2, y + (cell - side) / 2))
            }
        }
        MLog.info(TAG, "layout cell:$cell videos:${videos.size} seats:${seats.size}")
        updateVideoViews(watch, videos)
        mic.updateAllMicView(videos, seats)
        // This is saved before the listeners are notified, so a listener registered later with
        // notifyWhenAdd receives the same positions.
        lastVideos = videos
        // Each listener gets its own copy, so one listener changing its list affects neither the
        // others nor lastVideos.
        listeners.toList().forEach { it.onVideoLayoutChange(ArrayList(videos)) }
    }

    private fun updateVideoViews(watch: YYFrameLayout, videos: List<VideoPositionWrapper>) {
        // Views whose uid dropped out of videos are stopped first. Existing views are only moved,
        // and new ones are created and bound to the engine.
        val keep = videos.map { it.uid }.toSet()
        videoViews.keys.filter { it !in keep }.forEach { stopVideo(it) }
        for (video in videos) {
            val params = FrameLayout.LayoutParams(video.width, video.height)
            params.setMargins(video.x, video.y, 0, 0)
            // When the layout direction is resolved, marginStart takes precedence over the left
            // margin, so in right-to-left layouts x counts from the right edge.
            params.marginStart = video.x
            val old = videoViews[video.uid]
            if (old != null) {
                old.layoutParams = params
                // The loading overlay takes its own copy of the same params, so it stays over the
                // moved video.
                loadings[video.uid]?.layoutParams = FrameLayout.LayoutParams(params)
                continue
            }
            val view = ThunderPlayerView(watch.context)
            watch.addView(view, params)
            videoViews[video.uid] = view
            // The own uid binds as the local preview with no loading overlay. Any other uid binds
            // by its string form and shows loading until onRemoteVideoPlay arrives.
            if (video.uid == myUid()) {
                engine.setLocalVideoView(view)
            } else {
                engine.setRemoteVideoView(video.uid.toString(), view)
                val loading = LoadingView(watch.context)
                loadings[video.uid] = loading
                loading.showLoading(video.uid, watch, FrameLayout.LayoutParams(params))
            }
        }
    }

    private fun stopVideo(uid: Long) {
        val view = videoViews.remove(uid) ?: return
        // A remote view is always unbound. The local view is unbound only if the engine still
        // holds this very view, so a local view set elsewhere is left alone.
        if (uid != myUid()) {
            engine.setRemoteVideoView(uid.toString(), null)
        } else if (engine.localVideoView === view) {
            engine.setLocalVideoView(null)
        }
        view.removeSelfFromParent()
        loadings.remove(uid)?.hideLoading()
    }

    /** Volumes 1..100 mean speaking (MicViewContainer reads 1); seated users not reported are silent. */
    private fun updateSpeaking(volumes: Map<String, Int>) {
        val mic = micView ?: return
        val speaking = HashMap<Long, Int>()
        // Every seated user starts at 0, so a user missing from volumes counts as silent. Reported
        // uids that hold no seat are still passed on.
        users.forEach { speaking[it.uid] = 0 }
        volumes.forEach { (uid, volume) -> uid.toLongOrNull()?.let { speaking[it] = if (volume > 0) 1 else 0 } }
        mic.updateUserSpeaking(speaking)
    }

    private fun closeLight() {
        lightView?.let {
            it.stopAnimation()
            it.removeSelfFromParent()
        }
        lightView = null
    }

    private fun release() {
        // This iterates a copy of the keys because stopVideo removes entries from videoViews.
        videoViews.keys.toList().forEach { stopVideo(it) }
        closeLight()
        watchView?.removeSelfFromParent()
        micView?.let {
            it.destroyHandler()
            it.removeSelfFromParent()
        }
        watchView = null
        micView = null
        host = null
        users = emptyList()
        lastVideos = null
        // Callbacks that were already posted still run, but they find micView null or no matching
        // loading, so they do nothing.
        engine.removeEventHandler(engineHandler)
    }
}
