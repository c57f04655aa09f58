/*
 * Drives one live room end to end through VoiceManager with a scripted ThunderEngine and the line
 * manager that InnerMediaService exposes for the room. Tests push line lists, CDN status changes
 * and engine video events. They then check which line or engine stream plays into which view, what
 * the stream holder contains, and which listener events and statistics result. One recorder object
 * implements every listener interface and appends short strings to `ev`, so each test can compare
 * the full event order. `join()` must run first in most tests, and `end()` leaves the channel and
 * destroys any extra rooms.
 */
package com.yy.voice.mediav1impl

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.thunder.livesdk.ThunderEngine
import com.yy.appbase.account.AccountUtil
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.base.env.RuntimeContext
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.mediav1.bean.CdnStatus
import com.yy.hiyo.voice.base.mediav1.bean.IMediaInterface
import com.yy.hiyo.voice.base.mediav1.bean.JoinRoomData
import com.yy.hiyo.voice.base.mediav1.bean.ServiceProvider
import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.callback.IStreamStatusListener
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.await
import com.yy.voice.mediav1impl.preload.PreLoadCdnResource
import com.yy.voice.mediav1impl.preload.PreLoadCdnVideo
import com.yy.voice.mediav1impl.room.MediaRoom
import com.yy.voice.yyvoicemanager.VoiceManager
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import com.yy.yylite.commonbase.hiido.HiidoStatis
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tv.athena.live.api.wath.AudienceCDNStatus
import tv.athena.live.api.wath.bean.LineStreamInfo

@RunWith(RobolectricTestRunner::class)
class LiveRoomWatchTest {
    /**
     * Uids: ME is the local account, A and B are remote anchors.
     */
    private val ME = 100L
    private val A = 7L
    private val B = 8L
    private val ctx = TestSupport.context
    private val ev = CopyOnWriteArrayList<String>()
    /**
     * Extra rooms built by a test, destroyed in `end()` so their timers do not outlive the test.
     */
    private val apps = mutableListOf<MediaRoom>()
    private lateinit var voice: VoiceManager
    private lateinit var eng: ThunderEngine
    /**
     * Read through reflection on every access, so it always reflects the room the voice
     * implementation currently holds.
     */
    private val room: MediaRoom get() = voice.f<Any>("mYYVoiceImpl").f("room")
    /**
     * The line manager for the current room's live service; tests push lines and CDN events
     * through it and read `cdnPlaying` to see what plays where.
     */
    private val lrm get() = InnerMediaService.managerOf(room.liveService)!!

    private val rec = object : LiveCallback, IRemoteVideoStatsCallback, OnLagCallback, OnLiveQualityListener, OnNoMatchCodeRateCallback,
        VoiceCallBack, IStreamStatusListener, IMediaInterface, IKtvVideoService.LowerCodeRateFetcher {
        override fun onVideoPlay(uid: Long) { ev += "play$uid" }
        override fun onVideoStop(uid: Long) { ev += "stop$uid" }
        override fun onRemoteVideoStats(uid: Long, width: Int, height: Int) { ev += "stats$uid ${width}x$height" }
        override fun onLag(uid: Long) { ev += "lag$uid" }
        override fun onLiveQuality(uid: Long, quality: Int) { ev += "quality$uid $quality" }
        override fun codeRadeChangeInfo(info: String) { ev += "info $info" }
        override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) {}
        // Stream types are logged by the part after the last underscore, for example "AV" or
        // "VIDEO".
        override fun onNoStream(holder: StreamHolder, type: StreamType) { ev += "none ${type.name.substringAfterLast('_')}" }
        override fun onStreamArrive(holder: StreamHolder, added: List<StreamInfo>, type: StreamType) { ev += "add" + tag(added, type) }
        override fun onStreamLeave(holder: StreamHolder, removed: List<StreamInfo>, type: StreamType) { ev += "leave" + tag(removed, type) }
        override fun addOrRemoveViewToBackground(view: View, add: Boolean) { ev += "bg $add" }
        // Only 720p has a lower rate to fall back to (360p); any other rate gets null.
        override fun getLowerCodeRate(codeRate: String): String? = if (codeRate == "720p") "360p" else null
    }

    /**
     * Each stream is rendered as uid followed by rate, so uid 7 at 720p gives "7720p" and a stream
     * with no rate gives just "7".
     */
    private fun tag(s: List<StreamInfo>, t: StreamType) = " ${t.name.substringAfterLast('_')}${s.map { it.uid + it.codeRate }}"

    private fun <T> cb() = object : ICommonCallback<T> {
        override fun onSuccess(data: T?, vararg ext: Any?) { ev += "ok $data" }
        override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) { ev += "fail $errCode" }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.f(n: String): T = javaClass.getDeclaredField(n).let { it.isAccessible = true; it.get(this) as T }

    /**
     * Builds a one-uid line; provider 1 is the default used by most tests.
     */
    private fun line(uid: Long, def: String, provider: Int = 1) = LineStreamInfo(listOf(uid), provider, def)

    private fun join() {
        voice = TestSupport.app().first
        // The local uid must be set before joining so that lines containing ME can be told apart.
        AccountUtil.setUid(ME)
        eng = voice.getRtcEngine()!!.getNativeEngine() as ThunderEngine
        voice.joinLiveRoom(ME, "live", rec, null, 1, false)
        // Listening for line streams only after the join succeeds ties the listener to the joined
        // room.
        await { voice.isJoinChannelSuccess() }
        voice.listenLineStreamInfos()
    }

    @After
    fun end() {
        RuntimeContext.sIsDebuggable = false
        // Guarded because tests that never call `join()` leave `voice` uninitialised.
        if (::voice.isInitialized) voice.exitChannel("live")
        apps.forEach { it.destroy() }
    }

    @Test
    fun lineListsAndCdnStatusReachTheHolderAndListenersAndTheTimeoutReportIsCancelled() {
        join()
        room.streamManager.addStreamListener(rec)
        val l720 = line(A, "720p")
        val l360 = line(A, "360p", 4)
        lrm.pushLineStreams(listOf(l720, l360))
        // The second list keeps 360p, drops 720p and adds 1080p, so only the differences are
        // reported, as separate leave and add events.
        lrm.pushLineStreams(listOf(l360, line(A, "1080p", 2)))
        // A line listing two uids (ME and A) is expected to change nothing: neither the holder nor
        // `ev`.
        lrm.pushLineStreams(listOf(LineStreamInfo(listOf(ME, A), 1, "480p")))
        val h = room.streamManager.streamHolder
        assertEquals(listOf("360p", "1080p"), h.streams.map { it.codeRate })
        // Providers 4 and 2 are expected to map to TENCENT and UNKNOWN.
        assertEquals(listOf(ServiceProvider.TENCENT, ServiceProvider.UNKNOWN), h.streams.map { it.provider })
        assertEquals(listOf("add AV[7720p, 7360p]", "leave AV[7720p]", "add AV[71080p]"), ev)
        lrm.pushCdnStatus(AudienceCDNStatus.WAIT)
        // WAIT only marks the holder as checking and keeps its streams.
        assertEquals(CdnStatus.CDN_CHECKING to 2, h.cdnStatus to h.streams.size)
        lrm.pushCdnStatus(AudienceCDNStatus.END)
        lrm.pushCdnStatus(AudienceCDNStatus.END)
        // END clears the holder and reports "none" once, even though it arrives twice.
        assertEquals(listOf("none AV"), ev.drop(3))
        assertEquals(CdnStatus.CDN_END to 0, h.cdnStatus to h.streams.size)
        voice.changeShowVideo(true)
        assertEquals(CdnStatus.CDN_CHECKING, h.cdnStatus)
        // The blank room id is expected to be skipped, so only c1 and c2 join "live" in
        // `streamRooms`.
        voice.prefetchStremInfo(ME, listOf("c1", "", "c2"))
        assertEquals(setOf("live", "c1", "c2"), lrm.streamRooms.keys)
        MediaRoom("other", ctx, ThunderEngine(ctx), ME, false).also { apps += it }.streamManager.listenLineInfo("")
        // The stream-select timeout takes about 10 s, hence the longer wait.
        await(12000) { HiidoStatis.returnCodes.any { it.startsWith("live/") } }
        // Only one timeout code is expected, so the report for "live", which did receive lines,
        // must have been cancelled.
        assertEquals(listOf("live/streamselect|10000|4"), HiidoStatis.returnCodes.filter { it.startsWith("live/") })
    }

    @Test
    fun engineVideoEventsBecomeThunderStreamsUnderTheAnchorAndVideoModeRules() {
        join()
        room.streamManager.addStreamListener(rec)
        // The extra arguments give A's stream the 360p and 720p variants next to the plain "7";
        // repeating the start re-adds only "7".
        eng.remoteVideoStart("$A", 1, 3)
        eng.remoteVideoStart("$A", 1, 3)
        eng.remoteVideoStart("$B")
        assertEquals(listOf("7", "7360p", "7720p", "8"), room.streamManager.streamHolder.streams.map { it.uid + it.codeRate })
        room.data.anchorUid = A
        // With A as anchor and video mode on, B's first stop is expected to produce no event.
        voice.setIsVideoMode(true)
        eng.remoteVideoStop("$B")
        eng.remoteVideoStop("$A")
        // B leaves only when the stop arrives after video mode is off; once the holder is empty,
        // "none" follows.
        voice.setIsVideoMode(false)
        eng.remoteVideoStop("$B")
        eng.remoteVideoStart("$A", 1, 3)
        assertEquals(listOf("add VIDEO[7]", "add VIDEO[7360p, 7720p]", "add VIDEO[7]", "add VIDEO[8]",
            "leave VIDEO[7, 7360p, 7720p]", "leave VIDEO[8]", "none VIDEO", "add VIDEO[7]", "add VIDEO[7360p, 7720p]"), ev)
    }

    @Test
    fun personalRoomStartsWhenTheLineArrivesFollowsCodeRateAndFallsBackToTheEngine() {
        join()
        RuntimeContext.sIsDebuggable = true
        val v1 = FrameLayout(ctx)
        val v2 = FrameLayout(ctx)
        val l360 = line(A, "360p")
        val l720 = line(A, "720p")
        // Nothing can play until a line for A arrives, so `cdnPlaying` stays empty.
        voice.startWatchLive(v1, A, "720p", rec)
        assertTrue(lrm.cdnPlaying.isEmpty())
        lrm.pushLineStreams(listOf(line(B, "720p")))
        lrm.pushLineStreams(listOf(line(B, "720p"), l360, l720))
        assertEquals(l720, lrm.cdnPlaying[v1])
        // In debug builds each CDN switch shows a toast naming the source, the uid and the rate.
        assertEquals("CDN_AV/CDN_FLV uid:7 codeRate:720p", ShadowToast.getTextOfLatestToast())
        assertTrue(voice.isAudienceWatch("live") && !voice.isAudienceWatch("x") && voice.isTestAudienceWatchSource())
        assertEquals("720p", voice.getStreamInfo()!!.codeRate)
        // There is no 480p line, so the expected choice is 360p from the lines on hand.
        voice.changeWatchLiveCodeRate("480p", rec)
        assertEquals(mapOf(v1 to l360), lrm.cdnPlaying)
        assertEquals("CDN_AV/CDN_FLV uid:7 codeRate:360p", ShadowToast.getTextOfLatestToast())
        // Reusing A's play in v2 moves the same line to the new view.
        voice.reusePlay(v2, A)
        assertEquals(mapOf(v2 to l360), lrm.cdnPlaying)
        eng.remoteVideoStart("$A")
        // With the CDN ended, playback falls back to the engine stream, rendered into the current
        // view v2.
        lrm.pushCdnStatus(AudienceCDNStatus.END)
        assertEquals(v2, eng.getRemoteVideoView("$A"))
        assertTrue(lrm.cdnPlaying.isEmpty() && !voice.isTestAudienceWatchSource())
        eng.remoteFirstFrame("$A", 320, 240)
        assertTrue(HiidoStatis.returnCodes.any { it.startsWith("channel/broadcastWatchLive|") })
        // Stopping with another room id is expected to leave the engine view bound.
        voice.stopWatchLive("other", A)
        assertEquals(v2, eng.getRemoteVideoView("$A"))
        voice.stopWatchLive("live", A)
        assertNull(eng.getRemoteVideoView("$A"))
        assertTrue(!voice.isAudienceWatch("live"))
    }

    @Test
    fun officialRoomPrefersCdnAndTakesACachedLineAtOnce() {
        join()
        RuntimeContext.sIsDebuggable = true
        // Scene parameters (1, 1) are expected to set engine room mode 1, the official-room case
        // in this test.
        voice.setSecneParam("live", 1, 1)
        assertEquals(1, eng.roomMode)
        val v = FrameLayout(ctx)
        val l = line(A, "720p")
        eng.remoteVideoStart("$A")
        eng.remoteVideoStart("$B")
        voice.startWatchLive(v, A, "", rec)
        // Even with A's engine stream present, the official room does not bind the engine view
        // while it waits for a CDN line.
        assertNull(eng.getRemoteVideoView("$A"))
        lrm.pushLineStreams(listOf(l))
        assertEquals(l, lrm.cdnPlaying[v])
        voice.startWatchLive(v, B, "", rec)
        // B has no line, so switching to B is expected to play nothing, neither CDN nor engine.
        assertTrue(lrm.cdnPlaying.isEmpty() && eng.getRemoteVideoView("$B") == null)
        voice.startWatchLive(v, A, "", rec)
        // A's line is already cached, so returning to A plays it at once.
        assertEquals(l, lrm.cdnPlaying[v])
        assertEquals("cdn观看:720p", ShadowToast.getTextOfLatestToast())
        voice.setSecneParam("live", 1, 0)
        // Changing the scene back afterwards is expected not to stop the current play.
        assertEquals(l, lrm.cdnPlaying[v])
    }

    @Test
    fun theLinePlayedKeepsTheAskedCodeRateAsLinesComeAndGo() {
        join()
        val v = FrameLayout(ctx)
        val (l360, l720, l1080, l480) = listOf("360p", "720p", "1080p", "480p").map { line(A, it) }
        voice.startWatchLive(v, A, "720p", rec)
        lrm.pushLineStreams(listOf(l360, l720, l1080))
        lrm.pushLineStreams(listOf(l360, l720, l1080, l480))
        // Once 720p is playing, a newly added 480p line does not replace it.
        assertEquals(mapOf(v to l720), lrm.cdnPlaying)
        lrm.pushLineStreams(listOf(l360, l1080, l480))
        // With 720p gone, the expected pick among 360p, 1080p and 480p is 480p.
        assertEquals(mapOf(v to l480), lrm.cdnPlaying)
        voice.stopWatchLive("live", A)
        voice.setSecneParam("live", 1, 1)
        val (o360, o720) = listOf("360p", "720p").map { line(B, it) }
        voice.startWatchLive(v, B, "720p", rec)
        lrm.pushLineStreams(listOf(o360, o720))
        assertEquals(mapOf(v to o720), lrm.cdnPlaying)
    }

    @Test
    fun aLostVideoStopsTheWatchAndItsReturnPlaysAfresh() {
        join()
        voice.registerVideoCallback(rec)
        val v = FrameLayout(ctx)
        val l = line(A, "720p")
        lrm.pushLineStreams(listOf(l))
        voice.startWatchLive(v, A, "720p", rec)
        lrm.cdnFirstFrame(l, 640, 360)
        lrm.pushCdnStatus(AudienceCDNStatus.END)
        // CDN END stops the play and ends the audience watch, which logs "stop7".
        assertTrue(lrm.cdnPlaying.isEmpty() && !voice.isAudienceWatch("live"))
        eng.remoteVideoStart("$A")
        // The engine stream arriving afterwards starts a new watch in the same view.
        assertEquals(v, eng.getRemoteVideoView("$A"))
        eng.remoteFirstFrame("$A", 320, 240)
        eng.remoteVideoStop("$A")
        assertNull(eng.getRemoteVideoView("$A"))
        // Each path reports play on its first frame and stop when it ends.
        assertEquals(listOf("play7", "stop7", "play7", "stop7"), ev)
    }

    @Test
    fun switchingAnchorsInOneViewStopsTheOldAndPlaysTheNew() {
        join()
        voice.registerVideoCallback(rec)
        val v = FrameLayout(ctx)
        val (la, lb) = listOf(A, B).map { line(it, "720p") }
        lrm.pushLineStreams(listOf(la, lb))
        voice.startWatchLive(v, A, "720p", rec)
        lrm.cdnFirstFrame(la, 640, 360)
        voice.startWatchLive(v, B, "720p", rec)
        // Starting B in the same view replaces A's line; the old anchor's stop comes before the
        // new one's play.
        assertEquals(mapOf(v to lb), lrm.cdnPlaying)
        lrm.cdnFirstFrame(lb, 640, 360)
        assertEquals(listOf("play7", "stop7", "play8"), ev)
    }

    @Test
    fun strategiesTakeTheEngineStreamAfterTheirWaits() {
        join()
        val v = FrameLayout(ctx)
        val w = FrameLayout(ctx)
        // A's engine stream exists, but no CDN line ever arrives, so the watch must fall back to
        // the engine after a wait.
        eng.remoteVideoStart("$A", 2)
        voice.startWatchLive(v, A, "", rec)
        val t0 = System.nanoTime()
        voice.changeShowVideo(true)
        val e2 = ThunderEngine(ctx)
        // This room is built with the last flag true and its own engine, to compare its wait with
        // that of "live".
        val lun = MediaRoom("lun", ctx, e2, ME, true).also { apps += it; it.join(null, null) }
        e2.remoteVideoStart("$B")
        lun.startWatch(w, B, "", null)
        await(7000) { e2.getRemoteVideoView("$B") === w }
        val t1 = (System.nanoTime() - t0) / 1_000_000
        assertNull(eng.getRemoteVideoView("$A"))
        await(5000) { eng.getRemoteVideoView("$A") === v }
        // Expected timing: the flagged room binds B after at least 5 s, and "live" binds A after
        // at least 8 s in total, later than B.
        assertTrue("$t1", t1 >= 5000 && (System.nanoTime() - t0) / 1_000_000 >= 8000)
    }

    @Test
    fun watcherEventsReachTheAppListenersAndTheWatchReports() {
        join()
        voice.registerVideoCallback(rec)
        voice.registerRemoteVideoCallback(rec)
        voice.registerLagCallback(rec)
        voice.registerLiveQualityNotify(rec)
        voice.setLowerCodeRateFetcher(rec)
        val v = FrameLayout(ctx)
        val l720 = line(A, "720p")
        val l360 = line(A, "360p")
        lrm.pushLineStreams(listOf(l720, l360))
        // 1080p is not on offer, so 720p is expected to play.
        voice.startWatchLive(v, A, "1080p", rec)
        lrm.cdnFirstFrame(l720, 640, 360)
        // A repeated first frame is expected to report play and stats only once.
        lrm.cdnFirstFrame(l720, 640, 360)
        lrm.cdnQuality(l720, 3)
        // Lag on a line that is not playing is expected to be ignored.
        lrm.cdnLag(l360)
        // Lag on the playing 720p line reports lag, then switches to the fetcher's lower rate,
        // 360p, which stops the current play.
        lrm.cdnLag(l720)
        assertEquals(listOf("play7", "stats7 640x360", "quality7 3", "lag7", "stop7"), ev)
        assertEquals(l360, lrm.cdnPlaying[v])
        voice.unregisterRemoteVideoCallback(rec)
        // With the remote-stats callback unregistered, the new first frame reports play but no
        // stats.
        lrm.cdnFirstFrame(l360, 320, 180)
        assertEquals("play7", ev.last())
        assertTrue(HiidoStatis.returnCodes.count { it.startsWith("channel/cdnLoad|") } == 2)
        val q = HiidoStatis.reports.filter { it.get("perftype") == "watchquality" }.map { listOf(it.get("sfield"), it.get("sfieldtwo"), it.get("sfieldthree")) }
        // Each quality report holds the asked rate, the played rate and a third rate; here the
        // third is 720p in both reports.
        assertEquals(listOf(listOf("1080p", "720p", "720p"), listOf("360p", "360p", "720p")), q)
        assertEquals(listOf(true, true), HiidoStatis.reports.filter { it.get("perftype") == "watchLiveFF" }.map { it.get("ifield")!!.toLong() in 0..60000 })
    }

    @Test
    fun preloadersPreloadOrPreviewCdnLinesAndStopOnDestroy() {
        TestSupport.app()
        val e = ThunderEngine(ctx)
        // Two rooms share one engine: r1 is built with the flag false, r2 with it true, and both
        // listen for lines.
        val (r1, r2) = listOf(false, true).map { MediaRoom("p$it", ctx, e, ME, it).also { r -> apps += r; r.streamManager.listenLineInfo("") } }
        val (m1, m2) = listOf(r1, r2).map { InnerMediaService.managerOf(it.liveService)!! }
        val l = line(A, "720p")
        val res = PreLoadCdnResource(r1.watcherManager, rec)
        // Called before the callback is set, so the first line is only preloaded, not played.
        res.setPreviewTotalShow()
        r1.streamManager.setWatchLiveCallback(res)
        m1.pushLineStreams(listOf(l))
        assertEquals(listOf(l) to emptyMap<View, LineStreamInfo>(), m1.preloadLines to m1.cdnPlaying)
        // A second call, after the line is cached, plays it in the preview view.
        res.setPreviewTotalShow()
        assertEquals(mapOf(r1.watcherManager.getPreVideoView() to l), m1.cdnPlaying)
        res.onDestroy()
        assertTrue(m1.preloadLines.isEmpty())
        m2.pushLineStreams(listOf(l))
        val vid = PreLoadCdnVideo(r2.watcherManager, rec)
        r2.streamManager.setWatchLiveCallback(vid)
        // The video preloader plays a line that is already cached as soon as it is set as the
        // callback.
        assertEquals(mapOf(r2.watcherManager.getPreVideoView() to l), m2.cdnPlaying)
        vid.setPreviewTotalShow()
        vid.onDestroy()
        assertTrue(m2.cdnPlaying.isEmpty())
        // The expected background-view events are one add and two removes across the preloaders.
        assertEquals(listOf("bg true", "bg false", "bg false"), ev)
    }

    @Test
    fun otherRoomVoiceIsSubscribedOncePerUidAndDroppedPerRoom() {
        join()
        // The duplicate 5 is subscribed once, and 0 and -1 are expected to be skipped.
        voice.subscribeOtherRoomVoice("o1", listOf(5, 5, 0, -1, 7), false)
        assertEquals(setOf("o1:5", "o1:7"), eng.subscribes)
        // The true flag replaces o1's set, so 5 is dropped and 9 added; o2 is independent.
        voice.subscribeOtherRoomVoice("o1", listOf(7, 9), true)
        voice.subscribeOtherRoomVoice("o2", listOf(3), false)
        assertEquals(setOf("o1:7", "o1:9", "o2:3"), eng.subscribes)
        // Unsubscribing a uid that was never subscribed (4) is ignored.
        voice.unsubscribeOtherRoomVoice("o1", listOf(9, 4))
        // Without a uid list the whole room is unsubscribed.
        voice.unsubscribeOtherRoomVoice("o2")
        voice.subscribeOtherRoomVoice("o2", listOf(3), false)
        assertEquals(setOf("o1:7", "o2:3"), eng.subscribes)
        voice.unsubscribeAllOtherRoomVoice()
        // After all subscriptions are dropped, this call is expected to subscribe only uid 11 in
        // room "v".
        voice.handleSpanChannelWatch(true, "v", 11)
        assertEquals(setOf("v:11"), eng.subscribes)
    }

    @Test
    fun gameSubRoomJoinsPublishesSubscribesAndLeavesOnTheVoiceThread() {
        join()
        val g = room.gameVoiceRoomHandler
        g.tempJoinRoom(JoinRoomData("g1"), cb())
        await { ev.isNotEmpty() }
        // The callback gets the join data back, and the room is recorded as a sub room.
        assertEquals(listOf("ok JoinRoomData(cid=g1, token=null)") to setOf("g1"), ev to lrm.subRooms)
        g.startPublishVoice("g1")
        await { !eng.isLocalAudioStopped }
        // Stopping publication for a room that was never joined still mutes local audio, but logs
        // an error.
        g.stopPublishVoice("g2")
        await { eng.isLocalAudioStopped }
        g.subscribeLiveRoom("g2", mutableListOf(4, 5))
        g.subscribeLiveRoom("g1", mutableListOf(6))
        g.unSubscribeLiveRoom("g2", mutableListOf(4))
        g.unSubscribeLiveRooms(hashSetOf("g1"))
        // The final set shows g2's subscription took effect in spite of the logged error, and all
        // of g1's were removed.
        await { eng.subscribes == setOf("g2:5") }
        val errors = ShadowLog.getLogsForTag("GameVoiceRoomHandler_live").filter { it.type == Log.ERROR }
        // Only the part before " error" is compared, so the messages may carry any detail after
        // it.
        assertEquals(listOf("stopPublishVoice", "subscribeLiveRoom"), errors.map { it.msg.substringBefore(" error") })
        g.tempLeaveRoom("g1", cb())
        await { ev.size == 2 }
        assertEquals("ok g1" to emptySet<String>(), ev[1] to lrm.subRooms)
    }
}
