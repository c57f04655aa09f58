package com.yy.hiyo.voice.base.channelvoice

/** The real-time engine behind the voice service. */
interface IVoiceEngine {
    /**
     * getRtcEngine() may itself return null before this is reached.
     */
    fun getNativeEngine(): Any?
}
