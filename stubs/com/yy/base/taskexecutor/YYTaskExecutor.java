// Replacement: background/main-thread task executor, small working version written for this module.
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background work runs on a shared scheduled pool; main-thread work goes through a Handler on the
 * main Looper. removeTask cancels a pending background task and a runnable posted to main.
 */
public final class YYTaskExecutor {
    private static final String TAG = "YYTaskExecutor";
    private static final AtomicInteger THREAD_NO = new AtomicInteger();
    private static final ScheduledThreadPoolExecutor POOL = new ScheduledThreadPoolExecutor(
            Math.max(4, Runtime.getRuntime().availableProcessors()), r -> {
                Thread t = new Thread(r, "yy-task-" + THREAD_NO.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
    /** Pending delayed background tasks by the runnable the caller gave. */
    private static final Map<Runnable, List<Future<?>>> PENDING = new HashMap<>();
    private static final Object LOCK = new Object();
    private static Handler sMainHandler;

    static {
        POOL.setRemoveOnCancelPolicy(true);
    }

    private YYTaskExecutor() {
    }

    public static void execute(Runnable task) {
        execute(task, null, 0, 0);
    }

    public static void execute(Runnable task, long delayMs) {
        execute(task, null, delayMs, 0);
    }

    /** Runs task on the pool after delayMs, then posts postToMain (if any) to the main thread. */
    public static void execute(final Runnable task, final Runnable postToMain, long delayMs, int priority) {
        schedule(PENDING, task, () -> {
            runSafely(task);
            if (postToMain != null) {
                postToMainThread(postToMain);
            }
        }, delayMs);
    }

    /** Cancels task if still pending on the pool, and removes it from the main thread queue. */
    public static void removeTask(Runnable task) {
        if (task == null) {
            return;
        }
        cancel(PENDING, task);
        mainHandler().removeCallbacks(task);
    }

    public static void postToMainThread(Runnable r) {
        mainHandler().post(r);
    }

    public static void postToMainThread(Runnable r, long delayMs) {
        mainHandler().postDelayed(r, Math.max(0, delayMs));
    }

    public static void postIdleRunnableToMainThread(Runnable r) {
        mainHandler().post(r);
    }

    public static void removeRunnableFromMainThread(Runnable r) {
        mainHandler().removeCallbacks(r);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A new serial queue on each call. */
    public static IQueueTaskExecutor createAQueueExcuter() {
        return new SerialQueue();
    }

    private static synchronized Handler mainHandler() {
        Looper main = Looper.getMainLooper();
        if (sMainHandler == null || sMainHandler.getLooper() != main) {
            sMainHandler = new Handler(main);
        }
        return sMainHandler;
    }

    /** Schedules body after delayMs, tracked under key in pending until it starts. */
    private static void schedule(final Map<Runnable, List<Future<?>>> pending, final Runnable key,
                                 final Runnable body, long delayMs) {
        final Future<?>[] self = new Future<?>[1];
        synchronized (LOCK) {
            self[0] = POOL.schedule(() -> {
                synchronized (LOCK) {
                    List<Future<?>> l = pending.get(key);
                    if (l != null && l.remove(self[0]) && l.isEmpty()) {
                        pending.remove(key);
                    }
                }
                body.run();
            }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
            pending.computeIfAbsent(key, k -> new ArrayList<>()).add(self[0]);
        }
    }

    private static void cancel(Map<Runnable, List<Future<?>>> pending, Runnable key) {
        List<Future<?>> list;
        synchronized (LOCK) {
            list = pending.remove(key);
        }
        if (list != null) {
            for (Future<?> f : list) {
                f.cancel(false);
            }
        }
    }

    private static void runSafely(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            Log.e(TAG, "task failed: " + r, t);
        }
    }

    /** Serial queue over the shared pool: due tasks wait in a deque that one pool task drains. */
    private static final class SerialQueue implements IQueueTaskExecutor, Runnable {
        private final ArrayDeque<Runnable[]> ready = new ArrayDeque<>();
        private final Map<Runnable, List<Future<?>>> delayed = new HashMap<>();
        private boolean draining;

        @Override
        public void execute(Runnable task, long delayMs) {
            execute(task, null, delayMs, 0);
        }

        @Override
        public void execute(Runnable task, long delayMs, int priority) {
            execute(task, null, delayMs, priority);
        }

        @Override
        public void execute(Runnable task, Runnable postTask, long delayMs) {
            execute(task, postTask, delayMs, 0);
        }

        @Override
        public void execute(final Runnable task, final Runnable postTask, long delayMs, int priority) {
            final Runnable[] item = {task, postTask};
            if (delayMs <= 0) {
                enqueue(item);
                return;
            }
            schedule(delayed, task, () -> enqueue(item), delayMs);
        }

        @Override
        public void removeTask(Runnable task) {
            cancel(delayed, task);
            synchronized (this) {
                for (Iterator<Runnable[]> it = ready.iterator(); it.hasNext(); ) {
                    if (it.next()[0] == task) {
                        it.remove();
                    }
                }
            }
        }

        private void enqueue(Runnable[] item) {
            synchronized (this) {
                ready.add(item);
                if (draining) {
                    return;
                }
                draining = true;
            }
            POOL.execute(this);
        }

        @Override
        public void run() {
            while (true) {
                Runnable[] item;
                synchronized (this) {
                    item = ready.poll();
                    if (item == null) {
                        draining = false;
                        return;
                    }
                }
                runSafely(item[0]);
                if (item[1] != null) {
                    postToMainThread(item[1]);
                }
            }
        }
    }
}
