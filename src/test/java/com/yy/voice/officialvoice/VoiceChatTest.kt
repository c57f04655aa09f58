/*
 * Exercises the press-to-talk record view and voice playback of the official voice chat service,
 * with a real VoiceManager and the record service from TestSupport. A scripted record behaviour
 * and lifecycle write every call to `log`. Touches are dispatched at fixed coordinates relative to
 * the icon rectangle. Tests wait on log lines and record states, because recording and uploading
 * finish on other threads. Robolectric looper time (`idleFor`) stands in for the delays the
 * handler enforces between and during recordings.
 */
package com.yy.voice.officialvoice

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent.*
import android.view.View
import com.yy.appbase.AppbaseMsgDef.ChannelMsgDef.IS_PLAYING_MUSIC
import com.yy.base.env.RuntimeContext
import com.yy.base.utils.SettingFlags
import com.yy.framework.core.MsgDispatcher
import com.yy.hiyo.record.base.AudioRecordInfo.State as RS
import com.yy.hiyo.record.base.RecordServiceStandIn
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend.VoiceType
import com.yy.hiyo.voice.base.offlinevoice.*
import com.yy.hiyo.voice.base.offlinevoice.VoicePlayState.*
import com.yy.voice.R
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.await
import com.yy.voice.TestSupport.idleFor
import com.yy.voice.officialvoice.record.RecordView
import com.yy.voice.officialvoice.record.VoiceChatView
import com.yy.voice.yyvoicemanager.VoiceManager
import kotlinx.android.synthetic.main.voice_chat_record.view.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Vector

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.yy.voice.officialvoice.record"])
class VoiceChatTest {
    /**
     * A Vector, because callbacks append to it from threads other than the test thread.
     */
    val log = Vector<String>()
    /**
     * Returned from `onTouchDown`; tests set it to false to make a touch be refused.
     */
    var down = true
    lateinit var rec: RecordServiceStandIn
    lateinit var voice: VoiceManager
    val svc = VoiceChatService()
    val act: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val behavior = object : IRecordBehavior {
        // The touch helper's default point (280, 430) lies inside this rectangle; x = 100, 130 and
        // 200 lie to its left.
        override fun getRecordIconRect() = Rect(250, 400, 310, 460)
        override fun onTouchDown() = down
        override fun sendMsg(localId: String, totalTime: Long, callback: ISendMsgCallback): ISendMsgState {
            log += "send $localId $totalTime"
            // Reports success at once, so the returned state's callbacks follow right after.
            callback.onSuccess()
            return object : ISendMsgState {
                override fun prepare() { log += "prepare" }
                override fun fail() { log += "fail $localId" }
                override fun finish(url: String?) { log += "url $url" }
            }
        }
    }

    /**
     * Keeps every value written to "state", so tests can check the whole sequence and not just the
     * last state.
     */
    class Info(u: String, d: Long) : VoiceChatInfo(u, d) {
        val states = Vector<Any?>()
        override fun setValue(name: String, value: Any?) {
            if (name == "state") states += value
            super.setValue(name, value)
        }
    }

    private fun setup(): Pair<VoiceChatHandler, RecordView> {
        val (v, r) = TestSupport.app()
        voice = v; rec = r
        val h = svc.createHandler("r1", behavior) as VoiceChatHandler
        h.setLifecycle(object : IRecordLifecycle {
            override fun onStart() { log += "start" }
            override fun onSlideCancel() { log += "slide" }
            override fun onPause() { log += "pause" }
            override fun onRecordSuccess(totalTime: Long) { log += "recorded $totalTime" }
            override fun onSuccess(totalTime: Long) { log += "success $totalTime" }
            override fun onFinish() { log += "finish" }
        })
        val view = h.getRecordView(act, VoiceScene.CHANNEL) as RecordView
        act.setContentView(view)
        // One second of looper time lets the view finish its set-up before the first touch.
        idleFor(1000)
        return h to view
    }

    private fun touch(v: View, a: Int, x: Float = 280f) = v.dispatchTouchEvent(obtain(0, 0, a, x, 430f, 0))

    /**
     * Counts state changes to RECORDING in the handler's log, as recording starts asynchronously.
     */
    private fun started(n: Int) = await { ShadowLog.getLogsForTag("VoiceChatHandler").count { "newState: RECORDING" in it.msg } == n }

    private fun press(v: View, ms: Long) {
        val n = rec.records.size
        touch(v, ACTION_DOWN)
        started(n + 1)
        idleFor(ms)
        touch(v, ACTION_UP)
        // Waits until the recording is either cancelled or has upload info, that is until the
        // handler is done with it.
        await { rec.records[n].run { state == RS.CANCEL || uploadInfo != null } }
    }

    private fun toast(id: Int) = ShadowToast.showedToast(act.getString(id))

    @Test
    fun handlersPerRoomAreKeptAndDestroyed() {
        val (h, v) = setup()
        // Asking for the view again, for another scene, returns the same view detached from its
        // parent.
        assertSame(v, h.getRecordView(act, VoiceScene.IM))
        assertNull(v.parent)
        val h2 = svc.createHandler("r2", behavior)
        assertNotSame(h, h2)
        // Handlers are kept per room id, so asking again for "r1" gives back the first one.
        assertSame(h, svc.createHandler("r1", behavior))
        assertThrows(IllegalArgumentException::class.java) { svc.createHandler("", behavior) }
        RuntimeContext.sIsDebuggable = true
        try {
            // In debug builds the same request is expected to throw until the
            // "pageautovoiceswitch" flag is set.
            assertThrows(IllegalArgumentException::class.java) { svc.createHandler("r1", behavior) }
            SettingFlags.put("pageautovoiceswitch", true)
            assertSame(h2, svc.createHandler("r2", behavior))
        } finally {
            RuntimeContext.sIsDebuggable = false
            // The flags are global, so the finally block restores them for other tests.
            SettingFlags.put("pageautovoiceswitch", null)
        }
        rec.registerClip("u1", 3000)
        val info = Info("u1", 3)
        (h2 as VoiceChatHandler).onClickVoice(info)
        await { info.state == PLAYING }
        touch(v, ACTION_DOWN)
        started(1)
        svc.destroyHandler("nope")
        svc.destroyHandler("r1")
        svc.destroyHandler("r2")
        // Destroying the handlers cancels the running recording, stops playback and hides the
        // record container; an unknown id is ignored.
        await { rec.records[0].state == RS.CANCEL && info.state == STOP && v.container.visibility == View.GONE }
        assertTrue(svc.isVoiceValid(VoiceScene.IM))
        // Once destroyed, "r1" gets a new handler.
        assertNotSame(h, svc.createHandler("r1", behavior))
    }

    @Test
    fun pressToTalkRecordsForAtLeastASecond() {
        val (_, v) = setup()
        // A touch outside the icon rectangle is not consumed before recording starts.
        assertFalse(touch(v, ACTION_DOWN, 100f))
        assertTrue(touch(v, ACTION_DOWN))
        assertEquals(View.VISIBLE, v.container.visibility)
        assertTrue(v.timerSvga.isAnimating)
        started(1)
        // Once recording, the view consumes touches anywhere.
        assertTrue(touch(v, ACTION_DOWN, 100f))
        // The start call carries the scene, the room id and 60000, the cap that a later test
        // shows.
        assertEquals(listOf("voicechat|r1|60000"), rec.startCalls)
        idleFor(1500)
        assertEquals("0:01", v.timerText.text.toString())
        touch(v, ACTION_UP)
        await { rec.records[0].state == RS.COMPLETE && v.container.visibility == View.GONE }
        assertEquals(58, v.barBg.layoutParams.height)
        idleFor(1000)
        // A 500 ms press is expected to show the record-open tip toast.
        press(v, 500)
        assertTrue(toast(R.string.tips_record_open))
        idleFor(400)
        touch(v, ACTION_DOWN)
        idleFor(500)
        // The third start is held back: it has not fired 500 ms after the touch, and has fired 200
        // ms later.
        assertEquals(2, log.count { it == "start" })
        idleFor(200)
        assertEquals(3, log.count { it == "start" })
        started(3)
        touch(v, ACTION_MOVE, 200f)
        assertEquals(View.GONE, v.timerIcon.visibility)
        // Sliding far enough left shifts the timer and swaps in the cancel delete icon.
        touch(v, ACTION_MOVE, 130f)
        assertTrue(v.timerContent.translationX < 0)
        assertEquals(View.VISIBLE, v.timerIcon.visibility)
        assertEquals(View.GONE, v.timerSvga.visibility)
        assertEquals(R.drawable.input_voice_delete_cancel, shadowOf(v.deleteIcon.drawable).createdFromResId)
        // Releasing in the cancel zone cancels the recording, which is not completed.
        touch(v, ACTION_UP, 130f)
        idleFor(400)
        await { rec.records[2].state == RS.CANCEL }
        assertEquals(View.GONE, v.container.visibility)
        assertEquals(3, rec.startCalls.size)
        idleFor(1000)
        touch(v, ACTION_DOWN)
        started(4)
        // ACTION_CANCEL also cancels the recording.
        touch(v, ACTION_CANCEL)
        idleFor(400)
        await { rec.records[3].state == RS.CANCEL && v.container.visibility == View.GONE }
    }

    @Test
    fun refusalsShowTheirToasts() {
        val (h, v) = setup()
        MsgDispatcher.getInstance().registerHandler(IS_PLAYING_MUSIC) { true }
        touch(v, ACTION_DOWN)
        // The music handler is removed so later touches are not refused for the same reason.
        MsgDispatcher.getInstance().registerHandler(IS_PLAYING_MUSIC, null)
        assertTrue(toast(R.string.tips_playing_music_can_not_record))
        down = false
        // With the behaviour refusing the touch, the handler shows the tip passed here.
        h.allowRecord(true, false, "tip")
        touch(v, ACTION_DOWN)
        assertEquals("tip", ShadowToast.getTextOfLatestToast())
        down = true
        h.allowRecord(false, true, "")
        assertEquals(View.GONE, v.visibility)
        h.allowRecord(true, true, "")
        assertEquals(View.VISIBLE, v.visibility)
        for (s in listOf(3, 2)) {
            ShadowToast.reset()
            // Record-support values 3 and 2 are each expected to be refused with the record-open
            // toast.
            rec.recordSupport = s
            touch(v, ACTION_DOWN)
            idleFor(10)
            assertTrue(toast(R.string.tips_record_open))
            assertEquals(View.GONE, v.container.visibility)
        }
        rec.recordSupport = 0
        // A failed start leaves no record, although the start call itself was made.
        rec.failNextStart = true
        touch(v, ACTION_DOWN)
        await { rec.startCalls.size == 1 && v.container.visibility == View.GONE }
        assertTrue(rec.records.isEmpty())
        voice.joinNonMultiRoom("r1", 7L, VoiceType.NORMAL, object : VoiceCallBack {
            override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) = voice.enablePublishAudio(1)
        })
        // Audio publishing is turned on inside the join callback, so the test waits for it.
        await { voice.isAudioPublishEnabled(1) }
        touch(v, ACTION_DOWN)
        // With the mic publishing, recording is refused with its own toast.
        assertTrue(toast(R.string.tips_mic_open_can_not_record))
        h.onClickVoice(VoiceChatInfo("u1", 1))
        // Playback is refused too, with no play reaching the record service.
        assertTrue(toast(R.string.short_tips_can_not_play))
        idleFor(100)
        assertTrue(rec.plays.isEmpty())
        assertEquals(1, rec.startCalls.size)
        // Only one lifecycle start occurs across all these refusals.
        assertEquals(listOf("slide", "slide", "slide", "start"), log)
    }

    @Test
    fun sendsAndUploadsEachRecording() {
        val (_, v) = setup()
        // A 1500 ms upload is still running when the second recording starts, so its url appears
        // after "start" in the log.
        rec.uploadMs = 1500
        press(v, 1500)
        rec.uploadMs = 300
        idleFor(1000)
        // The second upload fails, which ends with the send state's `fail`.
        rec.failNextUpload = true
        press(v, 1200)
        idleFor(400)
        await { log.size == 16 }
        val (a, b) = rec.records.map { it.totalTime }
        assertTrue(a >= 1500 && b >= 1200)
        assertEquals(listOf("slide", "start", "recorded $a", "finish", "send local-1 $a", "success $a", "prepare",
            "slide", "start", "url upload://local-1", "recorded $b", "finish", "send local-2 $b", "success $b",
            "prepare", "fail local-2"), log)
        idleFor(1000)
        touch(v, ACTION_DOWN)
        started(3)
        // A recording that fails mid-way logs start and finish but neither recorded nor success.
        rec.failRecording(rec.records[2])
        await { v.container.visibility == View.GONE }
        touch(v, ACTION_DOWN)
        started(4)
        // Holding past 60 s makes the recording end by itself at 60000 ms.
        idleFor(60400)
        await { log.size == 27 }
        // Releasing after the automatic end only checks that the container stays hidden.
        touch(v, ACTION_UP)
        idleFor(100)
        assertEquals(View.GONE, v.container.visibility)
        assertEquals(listOf("slide", "start", "finish", "slide", "start", "recorded 60000", "finish", "send local-3 60000",
            "success 60000", "prepare", "url upload://local-3"), log.drop(16))
    }

    @Test
    fun playsMessagesThroughTheirViews() {
        val (h, _) = setup()
        rec.registerClip("u1", 2000)
        rec.registerClip("u2", 3000)
        // Four views: a and d both play clip u1, while u3 has no registered clip.
        val (a, b, c, d) = listOf("u1", "u2", "u3", "u1").map {
            (h.createVoiceView(act, true) as VoiceChatView).apply { setData(Info(it, 2)) }
        }
        fun st(x: VoiceChatView) = x.stateView.text.toString()
        a.performClick()
        await { st(a) == "PLAYING" }
        idleFor(1100)
        // About 1.1 s of playback shows as "0:01".
        assertEquals("0:01", a.progressView.text.toString())
        a.performClick()
        await { st(a) == "PAUSE" }
        d.performClick()
        await { st(d) == "PLAYING" }
        b.performClick()
        // Playing b stops d; only one message plays at a time.
        await { st(d) == "STOP" && st(b) == "PLAYING" }
        assertSame(b.info, h.getCurrentPlayInfo())
        h.onDeleteMsg("u1")
        h.onDeleteMsg("u2")
        // Deleting the message that is playing stops it and clears the current play info.
        await { st(b) == "STOP" }
        assertNull(h.getCurrentPlayInfo())
        a.performClick()
        await { st(a) == "PLAYING" }
        idleFor(2100)
        // After 2.1 s the 2 s clip ends and the view returns to STOP.
        await { st(a) == "STOP" }
        c.performClick()
        await { (c.info as Info).states.lastOrNull() == STOP }
        assertEquals(listOf(COMPLETE, STOP), (a.info as Info).states.takeLast(2))
        // A clip that does not exist goes through loading and error, then stops.
        assertEquals(listOf(LOADING, ERROR, STOP), (c.info as Info).states.distinct())
        // The duration label uses the seconds given in the info, 2.
        assertEquals("2\"", a.durationView.text.toString())
        assertEquals(listOf("start", "pause", "start", "start", "start", "start"), log)
    }
}
