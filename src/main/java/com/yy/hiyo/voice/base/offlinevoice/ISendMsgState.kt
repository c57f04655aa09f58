package com.yy.hiyo.voice.base.offlinevoice

/** A sent voice message waiting for its clip's upload. */
interface ISendMsgState {
    /**
     * The clip's upload starts; fail or finish ends it.
     */
    fun prepare()
    fun fail()
    /** The clip is uploaded at [url]. */
    fun finish(url: String?)
}
