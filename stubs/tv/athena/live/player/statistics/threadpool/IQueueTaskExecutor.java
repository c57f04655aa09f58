// Replacement: the live SDK player's serial-queue contract, small working version written for this module.
package tv.athena.live.player.statistics.threadpool;

/** Runs its tasks one at a time, in order. */
public interface IQueueTaskExecutor {
    void execute(Runnable task, long delayTime);

    void execute(Runnable task, long delayTime, int priority);

    void execute(Runnable task, Runnable postTask, long delayTime);

    void execute(Runnable task, Runnable postTask, long delayTime, int priority);

    void removeTask(Runnable task);
}
