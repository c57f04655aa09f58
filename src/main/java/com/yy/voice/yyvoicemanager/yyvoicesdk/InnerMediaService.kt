/*
 * Builds a fresh LiveRoomComponentManager from the given engine for each room, wraps it in an
 * ILiveService and keeps the pair in a concurrent map. Later calls take the service back and
 * forward to its manager by map lookup. A call for a service that was never created here, or was
 * already released, is dropped quietly. There are two exceptions: registerBroadcastByStreamRoomId
 * reports -1 to its callback, and playCdnLine returns false. AR gift effects and mask renders need
 * no service and go straight to VideoEffectComponent.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.view.View
import com.thunder.livesdk.ThunderEngine
import com.yy.appbase.callback.ICommonCallback
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.voice.base.mediav1.service.ILiveService
import com.yy.voice.liveroom.yyliveroom.YYLiveService
import com.yy.voice.mediav1impl.MediaExecutor
import java.util.concurrent.ConcurrentHashMap
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.wath.AudienceLineStreamInfoListener
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.base.manager.ILinePlayerListener
import tv.athena.live.base.manager.LiveRoomComponentManager
import tv.athena.live.component.videoeffect.VideoEffectComponent
import tv.athena.live.component.videoeffect.render.EffectRender
import tv.athena.live.player.statistics.threadpool.PlayerThreadPool

/**
 * The module's door to the live-room SDK: builds each room's [ILiveService] over its own
 * [LiveRoomComponentManager] and keeps that mapping, since YYLiveService hides its manager.
 * On first use it hands a [MediaExecutor] to the SDK's player thread pool.
 */
internal object InnerMediaService {
    private const val TAG = "InnerMediaService"
    /**
     * Keyed by the exact service instance that createLiveService returned. An entry lives until
     * releaseLiveService. The concurrent map lets create, release and lookups run on different
     * threads.
     */
    private val managers = ConcurrentHashMap<ILiveService, LiveRoomComponentManager>()

    init {
        // Runs once, on the first access to this object, so the executor is in place before any
        // service or manager is created.
        PlayerThreadPool.setTaskExecutor(MediaExecutor())
    }

    fun createLiveService(engine: ThunderEngine): ILiveService {
        val manager = LiveRoomComponentManager(engine)
        // The manager is stored under the very object returned, so callers must hand that same
        // instance back for every later call.
        return YYLiveService(manager).also { managers[it] = manager }
    }

    /** Leaves the rooms of [liveService] and forgets it. */
    fun releaseLiveService(liveService: ILiveService) {
        // remove yields the manager only once, so releasing the same service twice destroys
        // nothing the second time.
        managers.remove(liveService)?.destroy()
    }

    fun managerOf(liveService: ILiveService): LiveRoomComponentManager? = managers[liveService]

    fun setLineStreamInfoListener(liveService: ILiveService, listener: AudienceLineStreamInfoListener.() -> Unit) {
        MLog.info(TAG, "setLineStreamInfoListener $liveService")
        managers[liveService]?.setLineStreamInfoListener(listener)
    }

    fun registerBroadcastByStreamRoomId(liveService: ILiveService, cid: String, info: String?, callback: IDataCallback<Int>?) {
        // With no manager for the service, the callback still gets an answer,
        // onDataNotAvailable(-1, ...), so a caller waiting on it is not left hanging.
        managers[liveService]?.registerBroadcastByStreamRoomId(cid, info, callback)
            ?: callback?.onDataNotAvailable(-1, "no live room for $cid")
    }

    fun unRegisterBroadcastByStreamRoomId(liveService: ILiveService, cid: String, callback: IDataCallback<Int>?) {
        managers[liveService]?.unRegisterBroadcastByStreamRoomId(cid, callback)
    }

    fun preloadCdnLine(liveService: ILiveService, line: LineStreamInfo) {
        managers[liveService]?.preloadCdnLine(line)
    }

    fun stopPreloadVideo(liveService: ILiveService) {
        managers[liveService]?.stopPreload()
    }

    /** Plays [line] into [view]; false when [liveService] has no room. */
    fun playCdnLine(liveService: ILiveService, line: LineStreamInfo, view: View, listener: ILinePlayerListener): Boolean {
        // Returns before touching the view when the service is unknown, so nothing is played and
        // the caller sees false.
        val manager = managers[liveService] ?: return false
        manager.playCdnLine(line, view, listener)
        return true
    }

    fun stopCdnLine(liveService: ILiveService, view: View) {
        managers[liveService]?.stopCdnLine(view)
    }

    fun playARGiftEffect(effectFile: String, listener: ICommonCallback<String>?) {
        VideoEffectComponent.playAREffect(effectFile) { ok, msg ->
            MLog.info(TAG, "playARGiftEffect $effectFile ok:$ok $msg")
            // The SDK's result is posted to the main thread, so onSuccess or onFail always runs
            // there; a failure carries code -1 and the SDK's message.
            YYTaskExecutor.postToMainThread(Runnable { if (ok) listener?.onSuccess(msg) else listener?.onFail(-1, msg) })
        }
    }

    fun useMaskEffect(render: EffectRender) {
        MLog.info(TAG, "useMaskEffect $render")
        VideoEffectComponent.setEffectRender(render)
    }
}
