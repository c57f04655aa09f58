/*
 * Checks that a voice manager registered as the app registers it can join a non-multi room, report
 * the channel to the callback, and leave the native engine set to that room.
 */
package com.yy.voice

import com.thunder.livesdk.ThunderEngine
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleWiringTest {
    @Test
    fun appJoinsARoomThroughTheRegisteredVoiceManager() {
        val (voice, _) = TestSupport.app()
        val joined = mutableListOf<String?>()
        voice.joinNonMultiRoom("room-1", 42L, IKtvLiveServiceExtend.VoiceType.NORMAL, object : VoiceCallBack {
            override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) { joined += channel }
        })
        // The join callback arrives through the main looper, so the test must drive it with
        // `await` instead of reading `joined` at once.
        TestSupport.await { joined.isNotEmpty() }
        val engine = voice.getRtcEngine()!!.getNativeEngine() as ThunderEngine
        assertEquals(listOf("room-1"), joined)
        assertEquals("room-1", engine.roomName)
        // After the join, both `isInRoom` for that room and the join-success flag are expected to
        // be true.
        assertTrue(voice.isInRoom("room-1") && voice.isJoinChannelSuccess())
    }
}
