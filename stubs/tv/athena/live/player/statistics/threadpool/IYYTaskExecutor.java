// Replacement: the live SDK player's task-executor contract, small working version written for this module.
package tv.athena.live.player.statistics.threadpool;

/** The executor an app hands to the player's thread pool. */
public interface IYYTaskExecutor {
    void postToMainThread(Runnable r, long delayMs);

    void postIdleRunnableToMainThread(Runnable r);

    void removeRunnableFromMainThread(Runnable r);

    boolean isMainThread();

    void execute(Runnable task, long delayTime);

    void execute(Runnable task, long delayTime, int priority);

    void execute(Runnable task, Runnable post, long delayTime);

    void execute(Runnable task, Runnable post, long delayTime, int priority);

    void removeTask(Runnable task);

    IQueueTaskExecutor createAQueueExcuter();
}
