package com.yy.voice.yyvoicemanager.yyvoicesdk

import com.yy.hiyo.voice.base.channelvoice.IRtcEnginer
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine

/** The engine handed to apps that drive it themselves: the native engine of [engine], or null without one. */
internal class MyThunderEngine(private val engine: IVoiceEngine?) : IRtcEnginer {
    /**
     * Asked on every call, so it follows whatever native engine [engine] returns now.
     */
    override fun getNativeEngine(): Any? = engine?.getNativeEngine()
}
