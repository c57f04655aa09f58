/*
 * Checks the task executor that a live-room join installs behind PlayerThreadPool. One test covers
 * the pass-through methods, a serial queue and main-thread posting. The other covers the
 * concurrency limit: which tasks wait, which removals take effect, and recovery after a task
 * throws. Every task appends to a shared thread-safe log. Assertions compare the log's contents
 * and order once the awaited size is reached.
 */
package com.yy.voice

import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.voice.TestSupport.await
import com.yy.voice.mediav1impl.MediaExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.live.player.statistics.threadpool.IYYTaskExecutor
import tv.athena.live.player.statistics.threadpool.PlayerThreadPool
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class MediaExecutorTest {
    private val log = CopyOnWriteArrayList<String>()
    /**
     * Builds a fresh Runnable per call, so `removeTask` with a new `task(...)` instance refers to
     * a task that was never submitted.
     */
    private fun task(n: String) = Runnable { log += n }

    /**
     * Joining a live room is what makes `PlayerThreadPool.executor` a `MediaExecutor`; the cast
     * fails if no join happened first.
     */
    private fun executor(): IYYTaskExecutor {
        TestSupport.app().first.joinLiveRoom(7L, "live-1", object : VoiceCallBack {
            override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) {}
        }, null, 0L, false)
        return PlayerThreadPool.executor as MediaExecutor
    }

    @Test
    fun playerPoolTasksAndPassThroughs() {
        val ex = executor()
        // Pool tasks record `isMainThread` as seen from their own thread, so each entry is
        // expected to end in "false".
        listOf("a", "b", "c").forEach { n -> PlayerThreadPool.execute(Runnable { log += n + ex.isMainThread }) }
        // A null task and removal of an unknown task are only expected not to throw; neither adds
        // to the log.
        ex.execute(null, 0)
        ex.removeTask(task("none"))
        val q = ex.createAQueueExcuter()!!
        val late = task("late")
        // The 30 ms `late` task is removed before its delay ends, so the queue is expected to run
        // only q1, q2, q3, in submission order even though q3 has a 60 ms delay.
        q.execute(task("q1"), 0); q.execute(late, 30); q.execute(task("q2"), 0); q.removeTask(late); q.execute(task("q3"), 60)
        val m = task("m")
        // The 100 ms post sits on the paused main looper, while `m` is removed before the looper
        // runs.
        ex.postToMainThread(Runnable { log += "main" + ex.isMainThread }, 100); ex.postToMainThread(m, 0)
        ex.removeRunnableFromMainThread(m)
        ex.postIdleRunnableToMainThread(task("idle"))
        // Seven entries are the three pool tasks, q1 to q3 and the idle runnable; "main" cannot
        // appear yet because `await` only idles the looper without advancing its clock.
        await { "q3" in log && log.size == 7 }
        // Advancing the main clock by 100 ms releases the delayed post, which sees itself on the
        // main thread ("maintrue").
        TestSupport.idleFor(100)
        assertEquals(setOf("afalse", "bfalse", "cfalse", "q1", "q2", "q3", "idle", "maintrue"), log.toSet())
        assertEquals(listOf("q1", "q2", "q3"), log.filter { it.startsWith("q") })
    }

    @Test
    fun limitQueueOrderFreedSlotsAndRemoval() {
        val ex = executor()
        // The expected slot count depends on core count: 8 on a 4-core machine, 12 on a 6-core
        // one.
        val limit = if (Runtime.getRuntime().availableProcessors() > 4) 12 else 8
        val gate = CountDownLatch(1)
        val d = List(limit - 1) { task("d$it") }
        // These limit - 1 tasks each take a slot while their 1500 ms delay runs, and x fills the
        // last one.
        d.forEach { ex.execute(it, 1500) }
        ex.execute(Runnable { log += "x"; gate.await(); throw IllegalStateException("x") }, 0)
        val q = List(4) { task("q$it") }
        // With every slot busy, q0 to q3 are expected to wait in order.
        q.forEach { ex.execute(it, 0) }
        // The serial queue is not held back by the full pool, so "s" runs while x still blocks.
        ex.createAQueueExcuter()!!.execute(task("s"), 0)
        await { "s" in log }
        // q1 is still waiting, so removing it cancels it; d0 already holds a slot and still runs,
        // as the final set shows.
        ex.removeTask(q[1]); ex.removeTask(d[0])
        assertEquals(setOf("x", "s"), log.toSet())
        gate.countDown()
        await { "q3" in log }
        // When x throws and frees its slot, the waiting tasks are expected to run before any
        // delayed d task, in order and without q1.
        assertEquals(listOf("q0", "q2", "q3"), log.drop(2))
        // limit + 4 entries: x, s, q0, q2, q3 and all limit - 1 d tasks, d0 included.
        await { log.size == limit + 4 }
        val s = CountDownLatch(1)
        // A new task must still run after x threw, so the executor keeps working past a failing
        // task.
        ex.execute(Runnable { s.countDown() }, 0)
        assertTrue(s.await(5, SECONDS))
        assertEquals((d.indices.map { "d$it" } + listOf("q0", "q2", "q3", "s", "x")).toSet(), log.toSet())
    }
}
