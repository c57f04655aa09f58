// Stand-in: the live-room SDK player's thread pool; plain, drivable, not the real SDK.
package tv.athena.live.player.statistics.threadpool

/** The player runs its background tasks through the executor the app set; a plain thread otherwise. */
object PlayerThreadPool {
    @Volatile var executor: IYYTaskExecutor? = null
        private set

    fun setTaskExecutor(executor: IYYTaskExecutor) {
        this.executor = executor
    }

    fun execute(task: Runnable) {
        executor?.execute(task, 0) ?: Thread(task, "player-pool").start()
    }
}
