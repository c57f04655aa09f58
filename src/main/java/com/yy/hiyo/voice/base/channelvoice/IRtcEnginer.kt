package com.yy.hiyo.voice.base.channelvoice

/** Wrapper of the real-time engine handed to apps that drive it themselves. */
interface IRtcEnginer {
    /**
     * Returns Any?, so callers cast to the engine type and handle null.
     */
    fun getNativeEngine(): Any?
}
