/*
 * Sets up each test the way the app wires the voice module, and drives Robolectric's main looper
 * for tests. `app()` clears the shared statistics lists, builds a new VoiceManager and registers
 * it and a record service with ServiceManagerProxy. Tests call `app()` first, then use `await` or
 * `idleFor` to let posted work run before they assert.
 */
package com.yy.voice

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.base.env.RuntimeContext
import com.yy.framework.core.Environment
import com.yy.hiyo.record.base.IRecordService
import com.yy.hiyo.record.base.RecordServiceStandIn
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend
import com.yy.voice.yyvoicemanager.VoiceManager
import com.yy.yylite.commonbase.hiido.HiidoStatis
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: the module wired as an app wires it (see README). */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun app(): Pair<VoiceManager, RecordServiceStandIn> {
        // Set before the VoiceManager is built so that code reading the global application context
        // during construction finds it.
        RuntimeContext.sApplicationContext = context
        // The report lists are global, so each test starts them empty and can compare them as
        // exact lists.
        HiidoStatis.reports.clear()
        HiidoStatis.returnCodes.clear()
        val voice = VoiceManager(object : Environment {
            override fun getContext(): Context = TestSupport.context
        })
        val record = RecordServiceStandIn()
        // Registering under the interface classes replaces whatever a previous test left in the
        // proxy, so each test sees its own instances.
        ServiceManagerProxy.setService(IKtvLiveServiceExtend::class.java, voice)
        ServiceManagerProxy.setService(IRecordService::class.java, record)
        return voice to record
    }

    /** Runs the main looper (and lets background queues finish) until [done] holds. */
    fun await(timeoutMs: Long = 5000, done: () -> Boolean) {
        // Measured on the wall clock, not the looper clock, because background threads need real
        // time to finish.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still passes.
            if (done()) return
            // `check` throws IllegalStateException with this message when the deadline passes,
            // which fails the calling test.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // The short sleep gives background threads time to post their results before the
            // looper is idled again.
            Thread.sleep(5)
        }
    }

    /**
     * Advances the paused main looper's clock by `ms`, running every task that falls due, which is
     * how delayed posts are reached.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
