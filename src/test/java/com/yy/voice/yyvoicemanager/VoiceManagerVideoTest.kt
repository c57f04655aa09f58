/*
 * Robolectric tests that drive the voice manager's live broadcast, camera preview, video effects,
 * link-mic and other-anchor watching. Each test checks the results in three places: the
 * ThunderEngine behind the RTC engine, the HiidoStatis reports, and a shared log. Every callback
 * built here appends to that log, so assertions also pin the order in which callbacks fired. Tests
 * use the engine's driver methods, such as remoteFirstFrame and localVideoStats, to play the
 * remote side.
 */
package com.yy.voice.yyvoicemanager

import android.graphics.*
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import com.thunder.livesdk.ThunderEngine
import com.yy.appbase.callback.ICommonCallback
import com.yy.hiyo.voice.base.bean.*
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum.*
import com.yy.hiyo.voice.base.channelvoice.*
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.await
import com.yy.yylite.commonbase.hiido.HiidoStatis
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class VoiceManagerVideoTest {
    private val ctx = TestSupport.context
    // JUnit creates a new instance for each test method, so each test starts with an empty log.
    private val log = mutableListOf<Any?>()
    private val v = TestSupport.app().first
    private val e = v.getRtcEngine()!!.getNativeEngine() as ThunderEngine
    private val watch = object : OnWatchStateListener {
        override fun onWatchStart(uid: Long) { log += "start$uid" }
        override fun onWatchStop(uid: Long) { log += "stop$uid" }
    }
    private fun cam(tag: String) = object : ICameraPreviewCallback { override fun onCameraPreview(started: Boolean) { log += "$tag$started" } }
    // Success appends the data itself, such as a Bitmap or a Boolean, and failure appends "fail",
    // so each entry shows which branch ran.
    private fun <T> cb() = object : ICommonCallback<T> {
        override fun onSuccess(data: T?, vararg ext: Any?) { log += data }
        override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) { log += "fail" }
    }

    private fun join(room: String) {
        v.joinNonMultiRoom(room, 7L, IKtvLiveServiceExtend.VoiceType.NORMAL, null)
        await { v.isJoinChannelSuccess() }
    }

    // A looper runs its posts in order, so once this post's countDown runs, work queued earlier on
    // the voice thread has run too. If the 5 second wait times out, the test still goes on.
    private fun voiceIdle() = CountDownLatch(1).run { Handler(VoiceHandlerThread.looper).post { countDown() }; await(5, TimeUnit.SECONDS); TestSupport.idleFor(1) }

    // Keeps report order, so [0] is the earliest report of that perftype.
    private fun perf(type: String) = HiidoStatis.reports.filter { it.get("perftype") == type }
    // Pixel (7,5) is the bottom-right corner of this 8x6 layout, which the snapshot check reads
    // back as red.
    private fun shown(v: View) = v.apply { setBackgroundColor(Color.RED); layout(0, 0, 8, 6) }

    @Test
    fun liveBroadcast() {
        val view = shown(v.createPreviewView(ctx) as View)
        // No preview is running yet, so this snapshot is expected to fail: log[0] is asserted to
        // be "fail" at the end.
        v.captureLiveSnapshot(cb())
        await { log.size == 1 }
        // This call comes before any room is joined, so isSelfLiving stays false. startLiveCode
        // then reports "-3" for this call and "0" for the call after the join.
        v.startLive(view, false, 2, 1200)
        assertFalse(v.isSelfLiving())
        join("r2")
        v.startLive(view, false, 2, 1200)
        v.setAnchorLiveQualityLevel(3)
        await { perf("startLiveFFSent").isNotEmpty() }
        assertTrue(v.isSelfLiving() && !e.isFrontCamera)
        assertEquals(listOf(2, 1200, 3), listOf(e.videoPlayType, e.videoCodeRate, e.videoQualityLevel))
        assertEquals(listOf("-3", "0"), perf("startLiveCode").map { it.get("ifield") })
        assertEquals(listOf("1200", "r2"), listOf(perf("live_info")[1].get("ifieldfour"), perf("startLiveFFSent")[0].get("sfield")))
        v.switchBroadcast()
        v.checkPushCdn("cdn1")
        v.captureLiveSnapshot(cb())
        // The second snapshot succeeds and appends its Bitmap as log[1].
        await { perf("startLiveFFSent").size == 2 && log.size == 2 }
        assertEquals("cdn1", e.publishCdnRoom)
        assertEquals(Color.RED, (log[1] as Bitmap).getPixel(7, 5))
        v.stopLive()
        // After stopLive, this call must leave publishCdnRoom null rather than set it to "cdn2".
        v.checkPushCdn("cdn2")
        assertFalse(v.isSelfLiving() || e.isPreviewStarted)
        assertNull(e.publishCdnRoom)
        assertEquals("fail", log[0])
        assertSame(e, v.getRtcEngineEx().getNativeEngine())
    }

    @Test
    fun cameraAndEffects() {
        val stats = object : ILocalVideoStatsCallback { override fun onLocalVideoStats(sendBitrate: Int, frameRate: Int) { log += sendBitrate } }
        val (c, s) = cam("c") to cam("s")
        v.registerCameraPreviewCallback(c)
        v.registerStartCameraPreviewCallback(s)
        v.registerLocalVideoCallback(stats)
        v.startCameraPreview(v.createPlayerView(ctx) as View, false)
        v.setMirrorMode(v.getVideoMirrorOpenValue())
        voiceIdle()
        // Stats reach the log only while registered: 800 is logged, but 900 is not, because it
        // comes after the unregister.
        e.localVideoStats(800, 15)
        v.unregisterLocalVideoCallback(stats)
        v.unregisterStartCameraPreviewCallback(s)
        e.localVideoStats(900, 20)
        v.switchFrontCamera(true)
        v.stopCameraPreview()
        voiceIdle()
        // Callback c is dropped here, so the second preview below adds nothing to the log. c is
        // expected to log only ctrue and cfalse, and s only strue.
        v.unregisterCameraPreviewCallback(c)
        v.startCameraPreview(FrameLayout(ctx), true)
        voiceIdle()
        assertEquals(listOf("strue", "ctrue", 800, "cfalse"), log)
        assertTrue(e.isPreviewStarted && e.isFrontCamera && e.localVideoMirrorMode == 1)
        val (cfg, fx) = VideoEffectConfig() to VideoEffect()
        v.initVideoEffectConfig(cfg)
        v.updateVideoEffect(fx)
        assertSame(cfg, e.videoEffectConfig)
        assertSame(fx, e.videoEffect)
        v.deInitVideoEffect()
        // The elvis expression gives null only when both the config and the effect were cleared.
        assertNull(e.videoEffectConfig ?: e.videoEffect)
    }

    @Test
    fun linkMicBothRoles() {
        join("r1")
        v.startLinkVideo(LinkMicAudience, "s", 9L, shown(FrameLayout(ctx)), watch)
        await { "start7" in log }
        assertTrue(v.isAudioPublishEnabled(1) && !e.isLocalVideoStopped)
        v.linkSwitchToAudio(LinkMicAudience, "s", 9L)
        await { "stop7" in log }
        assertTrue(e.isLocalVideoStopped && v.isAudioPublishEnabled(1))
        v.hangupLinkMic(LinkMicAudience, "s", 9L)
        assertFalse(v.isAudioPublishEnabled(1))
        val player = v.createPlayerView(ctx) as View
        v.startLinkVideo(LinkMicAnchor, "s", 9L, player, watch)
        assertFalse(v.isAudioPublishEnabled(1))
        assertSame(player, e.getRemoteVideoView("9"))
        // Only uid 9 has a remote view, so remoteFirstFrame drops uid 8. The log then gains start9
        // and nothing for 8.
        e.remoteFirstFrame("9", 4, 4)
        e.remoteFirstFrame("8", 4, 4)
        v.bizStopLinkMic()
        await { "stop9" in log }
        assertNull(e.getRemoteVideoView("9"))
        assertEquals(listOf("start7", "stop7", "start9", "stop9"), log)
    }

    @Test
    fun otherAnchors() {
        val (box, box2) = FrameLayout(ctx) to FrameLayout(ctx)
        v.watchOtherAnchorVideo("s1", 11L, box, false, true, watch)
        v.watchOtherAnchorVideo("s2", 12L, box2, false, false, watch)
        // With a null container and uid 13, no start13 is expected in the log.
        v.watchOtherAnchorVideo("s3", 13L, null, false, true, watch)
        e.remoteFirstFrame("11", 4, 4)
        e.remoteFirstFrame("12", 4, 4)
        assertSame(box.getChildAt(0), e.getRemoteVideoView("11"))
        // Uid 12 also got a first frame and start12, yet only s1:11 is expected among the
        // subscribes.
        assertEquals(setOf("s1:11"), e.subscribes)
        v.audienceCheckWatchLinkValid("r1", 7L, "s1", 11L, cb())
        v.audienceCheckWatchLinkValid("r1", 7L, "s9", 12L, cb())
        v.unWatchOtherAnchorVideo("s1", 11L, false)
        v.audienceCheckWatchLinkValid("r1", 7L, "s1", 11L, cb())
        await { log.size == 6 }
        // The check gives true for the watched s1/11, false for s9/12, and false for s1/11 after
        // the unwatch.
        assertEquals(listOf("start11", "start12", true, false, "stop11", false), log)
        assertTrue(box.childCount == 0 && e.subscribes.isEmpty() && box2.childCount == 1)
    }
}
