package com.yy.hiyo.voice.base.mediav1.bean

/** Playback state of a watcher. */
enum class State {
    IDLE,
    LOADING,
    PLAYING,
    STOPPED
}

/** Shared, mutable playback state of one watcher. */
class StateContainer {
    /**
     * Volatile makes each write visible to other threads; a read followed by a write is not
     * atomic.
     */
    @Volatile
    var state: State = State.IDLE

    override fun toString() = "StateContainer(state=$state)"
}
