// Replacement: serial task queue interface, small working version written for this module.
package com.yy.base.taskexecutor;

/** A serial queue: tasks run one at a time on a background thread, in the order they become due. */
public interface IQueueTaskExecutor {
    void execute(Runnable task, long delayMs);

    void execute(Runnable task, long delayMs, int priority);

    /** Runs task on the queue, then posts postTask (may be null) to the main thread. */
    void execute(Runnable task, Runnable postTask, long delayMs);

    void execute(Runnable task, Runnable postTask, long delayMs, int priority);

    /** Drops task if it has not started yet. */
    void removeTask(Runnable task);
}
