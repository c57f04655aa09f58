/*
 * Checks the statistics reports and return codes that voice and watch events produce in
 * HiidoStatis. The first test drives a real VoiceManager and a MediaRoom, compares the string form
 * of each report, and checks the timing codes. The second calls VoiceStat directly to check
 * first-frame cost arithmetic and the return-code names. Both rely on `app()` having emptied the
 * global lists.
 */
package com.yy.voice

import android.widget.FrameLayout
import com.thunder.livesdk.ThunderEngine
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend.VoiceType.NORMAL
import com.yy.voice.TestSupport.await
import com.yy.voice.mediav1impl.room.MediaRoom
import com.yy.voice.yyvoicemanager.VoiceStat
import com.yy.voice.yyvoicemanager.yyvoicesdk.InnerMediaService
import com.yy.yylite.commonbase.hiido.HiidoStatis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.live.api.wath.bean.LineStreamInfo

@RunWith(RobolectricTestRunner::class)
class VoiceStatTest {
    /**
     * Read live each time, so `r.clear()` in the middle of a test is seen by later reads.
     */
    private val r get() = HiidoStatis.reports

    @Test
    fun joinMessageErrorAndWatchReports() {
        val v = TestSupport.app().first
        val e = v.getRtcEngine()!!.getNativeEngine() as ThunderEngine
        v.joinNonMultiRoom("room-1", 7L, NORMAL, null)
        await { v.isJoinChannelSuccess() }
        // The empty send fails with -2 and gives the "sendmsg" report.
        v.sendUserAppMsgData(ByteArray(0), 7L, 0)
        // Joining a second room adds another agora_voice_stat_t report.
        v.joinNonMultiRoom("room-2", 7L, NORMAL, null)
        // The error report carries 0, the current room and the engine's error code, here -9.
        e.remoteError(-9)
        val use = "{act=hagoperf, ifield=1, perftype=agora_voice_stat_t}"
        assertEquals(listOf(use, "{act=hagoperf, ifield=1, ifieldtwo=room-1, ifieldthree=0, sfield=joinroom, perftype=yy_voice_stat}",
            "{act=hagoperf, ifield=-2, sfield=sendmsg, perftype=yy_voice_stat}", use,
            "{act=hagoperf, ifield=0, ifieldtwo=room-2, ifieldthree=-9, sfield=voiceerr, perftype=yy_voice_stat}"), r.map { "$it" })
        val room = MediaRoom("live-1", TestSupport.context, ThunderEngine(TestSupport.context), 7L)
        room.join(null, null)
        TestSupport.idleFor(10)
        r.clear()
        // Watch events are only produced once the stream manager listens for line info.
        room.streamManager.listenLineInfo("")
        val sd = LineStreamInfo(listOf(5L), 1, "720p")
        val m = InnerMediaService.managerOf(room.liveService)!!
        m.pushLineStreams(listOf(sd, LineStreamInfo(listOf(5L), 1, "1080p")))
        room.startWatch(FrameLayout(TestSupport.context), 5L, "720p", null)
        // The 120 ms of looper time between startWatch and the first frame shows up as the cost in
        // "channel/cdnLoad|120|0".
        TestSupport.idleFor(120)
        m.cdnFirstFrame(sd, 640, 360)
        assertEquals(listOf("channel/cdnLoad|120|0"), HiidoStatis.returnCodes)
        assertEquals(listOf("live-1", "watchLiveFF"), listOf(r[0].get("ifieldtwo"), r[0].get("perftype")))
        // The watchLiveFF cost is measured in wall-clock time, so only a range is checked.
        assertTrue(r[0].get("ifield")!!.toLong() in 0..5000)
        // The watchquality report carries the asked rate, the played rate and, in this case, 1080p
        // from the other pushed line.
        assertEquals("{act=hagoperf, perftype=watchquality, sfield=720p, sfieldtwo=720p, sfieldthree=1080p}", "${r[1]}")
    }

    @Test
    fun firstFrameCostsAndMonitorNames() {
        TestSupport.app()
        VoiceStat.onStartWatchLive("c", 1000)
        // A first play 250 ms after a start at 1000 reports 250.
        VoiceStat.onFirstRemoteVideoPlay("c", 1250)
        // A second play with no new start reports 2000, the time passed in.
        VoiceStat.onFirstRemoteVideoPlay("c", 2000)
        val t0 = System.currentTimeMillis()
        // Starting a live with a null code reports -100 and begins the first-frame-sent timer.
        VoiceStat.onStartLiveCode("c", null)
        Thread.sleep(20)
        // Both sent-frame reports measure from `onStartLiveCode`, so the second is at least the
        // first and no more than the `spent` wall time.
        VoiceStat.onStartLiveFirstFrameSent("c", 5)
        VoiceStat.onStartLiveFirstFrameSent("c", 6)
        val spent = System.currentTimeMillis() - t0
        VoiceStat.onWatchBroadcastLiveSuccess("0")
        // Each return code is the uri with the "from" suffix appended, then the cost, then the
        // code; for example ("1", "home", 30) gives "channel/broadcastWatchLivehome|30|1".
        VoiceStat.onWatchBroadcastLiveSuccess("1", "home", 30)
        VoiceStat.onCdnLoadSuccess("2", "swipe", 40)
        VoiceStat.onExtCdnLoadSuccess("3", 50)
        assertEquals(listOf("250", "2000", "-100"), r.take(3).map { it.get("ifield") })
        assertEquals(listOf("6", "c", "startLiveFFSent"), listOf("ifieldtwo", "sfield", "perftype").map { r[4].get(it) })
        val ff = r.drop(3).map { it.get("ifield")!!.toLong() }
        assertTrue("$ff", ff[0] >= 20 && ff[1] >= ff[0] && ff[1] <= spent)
        assertEquals(listOf("channel/broadcastWatchLive|0|0", "channel/broadcastWatchLivehome|30|1", "channel/cdnLoadswipe|40|2",
            "channel/cdnExtLoad|50|3"), HiidoStatis.returnCodes)
    }
}
