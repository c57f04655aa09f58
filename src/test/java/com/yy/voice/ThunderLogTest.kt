/*
 * Checks how engine log callbacks reach the Android log under the FTYYSDK tag. One test covers
 * which engine events are logged through a join, a failed message send and an engine reset. The
 * other checks a table of how each native level maps to an Android level, depending on the debug
 * flag and the low-RAM flag. `lines()` renders the captured entries compactly and clears the log
 * so runs do not mix.
 */
package com.yy.voice

import android.app.ActivityManager
import com.thunder.livesdk.ThunderEngine
import com.yy.base.env.RuntimeContext
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend
import com.yy.voice.yyvoicemanager.VoiceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ThunderLogTest {
    /**
     * Android log types run from VERBOSE = 2 to ERROR = 6, so `type - 2` indexes "VDIWE"; for
     * example INFO (4) gives index 2, "I". Only the text after "log = " is kept.
     */
    private fun lines() = ShadowLog.getLogsForTag("FTYYSDK")
        .joinToString(" ") { "VDIWE"[it.type - 2] + it.msg.substringAfter("log = ") }.also { ShadowLog.clear() }

    private fun engine(v: VoiceManager) = v.getRtcEngine()!!.getNativeEngine() as ThunderEngine

    @Test
    fun engineLogsReachFeatureLog() {
        RuntimeContext.sIsDebuggable = false
        val v = TestSupport.app().first
        ShadowLog.clear()
        v.joinNonMultiRoom("room-1", 42L, IKtvLiveServiceExtend.VoiceType.NORMAL, null)
        // An empty payload is expected to fail with code -2 and to be logged at error level.
        v.sendUserAppMsgData(ByteArray(0), 42L, 0)
        // Resetting the engine leaves the room, which logs room stats, and the next send is
        // expected to rejoin the room.
        v.resetThunderEngine()
        v.sendUserAppMsgData("hi".toByteArray(), 42L, 0)
        assertEquals("IjoinRoom room=room-1 uid=42 EsendUserAppMsgData failed: -2 IleaveRoom RoomStats{room=room-1, uid=42, duration=0} " +
            "IjoinRoom room=room-1 uid=42", lines())
    }

    @Test
    fun levelTable() {
        val cb = engine(TestSupport.app().first).logCallback!!
        fun run(debug: Boolean, lowRam: Boolean): String {
            RuntimeContext.sIsDebuggable = debug
            shadowOf(TestSupport.context.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(lowRam)
            ShadowLog.clear()
            // Levels -1 to 5 and 10 are sent through the callback; each entry's message is its
            // level, so a dropped level just disappears from the output.
            listOf(-1, 0, 1, 2, 3, 4, 5, 10).forEach { cb.onThunderLogWithLevel(it, "t", "$it") }
            return lines()
        }
        // In debug builds every level is kept; -1, 0, 1 and 5 map to debug, 2 and 10 to info, 3 to
        // warn and 4 to error.
        assertEquals("D-1 D0 D1 I2 W3 E4 D5 I10", run(true, true))
        // In release builds 0 and 1 are dropped, -1 and 5 become info, and 10 becomes error.
        assertEquals("I-1 I2 W3 E4 I5 E10", run(false, false))
        // On a low-RAM release device only levels 3, 4, 5 and 10 are expected to get through.
        assertEquals("W3 E4 I5 E10", run(false, true))
    }
}
