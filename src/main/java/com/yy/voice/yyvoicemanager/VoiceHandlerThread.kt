package com.yy.voice.yyvoicemanager

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** The one voice thread: tasks run in the order they were posted (FIFO). */
object VoiceHandlerThread {
    /**
     * Started on first access of the object and never quit here, so it lives as long as the
     * process.
     */
    private val thread = HandlerThread("VoiceHandlerThread").apply { start() }
    private val handler = Handler(thread.looper)

    val looper: Looper get() = thread.looper

    /** Queues [task] behind every task posted before it. */
    fun post(task: Runnable) {
        handler.post(task)
    }

    /** Runs [task] at once when already on the voice thread, else queues it like [post]. */
    fun executeInVoiceThread(task: Runnable) {
        // On the voice thread the task runs inline, ahead of anything already queued.
        if (Looper.myLooper() == thread.looper) task.run() else handler.post(task)
    }
}
