package com.yy.hiyo.voice.base.offlinevoice

/** Result of sending a voice message. */
interface ISendMsgCallback {
    /**
     * Reports the outcome of IRecordBehavior.sendMsg for one clip.
     */
    fun onSuccess()
    fun onFail()
}
