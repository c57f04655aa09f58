/*
 * Caps how many background tasks run at once on the YYTaskExecutor pool, while main-thread calls
 * pass straight through. execute wraps each task in a PushRunnable and appends it to a FIFO list,
 * and executeNext moves the head of that list to the pool only while the active count is under the
 * limit. When a wrapped task ends, normally or by throwing, it lowers the count and calls
 * executeNext, so each finish frees one slot for the next waiting task. The list is guarded by the
 * instance lock, and the AtomicInteger count is read and raised inside that lock.
 */
package com.yy.voice.mediav1impl;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.HardwareUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import tv.athena.live.player.statistics.threadpool.IQueueTaskExecutor;
import tv.athena.live.player.statistics.threadpool.IYYTaskExecutor;

public class MediaExecutor implements IYYTaskExecutor {


    //task数据限制,在开始并发的情况修改改数据.
    private static final String Tag = "MediaExecutor";

    /**
     * 12 slots on devices reporting more than 4 cores, otherwise 8; for example 8 cores gives 12
     * and 4 cores gives 8. The value is computed once, when the class loads.
     */
    private static int MAX_CONCURRENCY_TASKS = HardwareUtils.getCpuCoreCount() > 4 ? 12 : 8 ;

    /**
     * Raised only in executeNext under the lock and lowered in onTaskFinished outside it.
     */
    private AtomicInteger mCurrentActiveTasks = new AtomicInteger(0);//当前活跃任务数量
    private ArrayList<PushRunnable> mRunnablesToPost = new ArrayList<>();//管理器已接收单未执行的任务.

    public MediaExecutor() {

    }

    /**
     * Wraps a caller's task so its completion feeds back into the slot count; this wrapper, not
     * the caller's task, is what gets handed to the pool.
     */
    private class PushRunnable implements Runnable {

        Runnable mRunnable;

        private Runnable mMainRunnable;
        private long mDelayTime = -1;
        private int mPriority;
        public PushRunnable(Runnable runnable, Runnable mainRunnable, long delayTime, int priority) {
            mRunnable = runnable;
            mMainRunnable = mainRunnable;
            mDelayTime = delayTime;
            mPriority = priority;
        }

        /**
         * Called only from executeNext after a slot has been reserved; delay, priority and the
         * follow-up runnable go to the pool unchanged.
         */
        void postRunnable() {
            YYTaskExecutor.execute(this,mMainRunnable,mDelayTime,mPriority);
        }

        void removeRunnable() {
            YYTaskExecutor.removeTask(mRunnable);
        }
        @Override
        public void run() {
            try {
                if(mRunnable!=null){
                    mRunnable.run();
                }
                // Runs after the task so the slot is freed only once the work is done; a null task
                // still takes a slot and frees it.
                onTaskFinished(this);
                if(RuntimeContext.sIsDebuggable && mRunnable != null) {
                    synchronized (MediaExecutor.this) {
                        MLog.info(Tag, "onTaskFinished:" + mRunnable + "  RunnablesToPost" + mRunnablesToPost.size());
                    }
                }
            }catch (Throwable e){
                // Frees the slot even when the task throws, otherwise each failing task would
                // leave the count raised and permanently lower the usable limit by one.
                onTaskFinished(this);
                MLog.info(Tag, "onTaskFinished:" + mRunnable + " error:" + e);

                // Rethrown to the pool only after the slot is released and the error logged.
                throw e;
            }
        }
    }

    private void onTaskFinished(PushRunnable runnable) {
        mCurrentActiveTasks.decrementAndGet();
        executeNext();
    }

    private void executeNext() {
        PushRunnable nextRunnable = null;
        // Check, removal and increment share one lock, so two threads finishing together cannot
        // both take the same head or push the count past the limit.
        synchronized (this) {
            if (mRunnablesToPost.size() > 0 && mCurrentActiveTasks.get() < MAX_CONCURRENCY_TASKS) {
                nextRunnable = mRunnablesToPost.get(0);
                mRunnablesToPost.remove(0);
                if(nextRunnable != null){
                    mCurrentActiveTasks.incrementAndGet();
                }
            }
        }
        if(nextRunnable != null){
            nextRunnable.postRunnable();
        }
    }

    @Override
    public void postToMainThread(Runnable r, long delayMs) {
        YYTaskExecutor.postToMainThread(r, delayMs);
    }

    @Override
    public void postIdleRunnableToMainThread(Runnable r) {
        YYTaskExecutor.postIdleRunnableToMainThread(r);
    }

    @Override
    public void removeRunnableFromMainThread(Runnable r) {
        YYTaskExecutor.removeRunnableFromMainThread(r);
    }

    @Override
    public boolean isMainThread() {
        return YYTaskExecutor.isMainThread();
    }

    @Override
    public void execute(Runnable task, long delayTime) {
        // Overloads without a priority use 10, and every overload ends in the four-argument
        // execute.
        execute(task,null,delayTime,10);
    }

    @Override
    public void execute(Runnable task, long delayTime, int priority) {
        execute(task,null,delayTime,priority);
    }

    @Override
    public void execute(Runnable task, Runnable post, long delayTime) {
        execute(task,post,delayTime,10);
    }

    @Override
    public void execute(Runnable task, Runnable post, long delayTime, int priority) {

        synchronized (this) {
            // Every task is queued first, even when a slot is free, and executeNext then decides
            // whether it starts now, which keeps FIFO order.
            mRunnablesToPost.add(new PushRunnable(task, post, delayTime, priority));
        }
        executeNext();
    }

    @Override
    public void removeTask(Runnable task) {

        PushRunnable runnable = null;
        synchronized (this) {
            // Only tasks still waiting in the list can be found, matched by identity with the
            // caller's runnable; a wrapper that has already been posted has left the list.
            if (mRunnablesToPost.size() > 0) {
                for (PushRunnable item : mRunnablesToPost) {
                    if (item != null && item.mRunnable == task) {
                        runnable = item;
                        break;
                    }
                }
            }
            // queued tasks were never counted as active
            if (runnable != null) {
                mRunnablesToPost.remove(runnable);
            }
        }
        if(runnable != null){
            runnable.removeRunnable();
        }

    }

  //内部队列专用
    private static class MediaAQueueExcuter implements IQueueTaskExecutor{
        /**
         * Each instance owns a queue executor from YYTaskExecutor and delegates every call to it,
         * bypassing the outer class's limit and list.
         */
        com.yy.base.taskexecutor.IQueueTaskExecutor mTaskExecutor;
        public MediaAQueueExcuter(){
            mTaskExecutor = YYTaskExecutor.createAQueueExcuter();
        }
        @Override
        public void execute(Runnable task, long delayTime) {
            mTaskExecutor.execute(task,delayTime);
        }

        @Override
        public void execute(Runnable task, long delayTime, int priority) {
            mTaskExecutor.execute(task,delayTime,priority);
        }

        @Override
        public void execute(Runnable task, Runnable postTask, long delayTime) {
            mTaskExecutor.execute(task,postTask,delayTime);
        }

        @Override
        public void execute(Runnable task, Runnable postTask, long delayTime, int priority) {
            mTaskExecutor.execute(task,postTask,delayTime,priority);
        }

        @Override
        public void removeTask(Runnable task) {
            mTaskExecutor.removeTask( task);
        }

    }

    @Nullable
    @Override
    public IQueueTaskExecutor createAQueueExcuter() {
        // Each call builds a new wrapper and so a new underlying queue.
        return new MediaAQueueExcuter();
    }

}
