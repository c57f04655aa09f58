package com.yy.hiyo.voice.base.channelvoice

/** Extra data that [uid] sends along with its media stream, for one business code. */
interface OnRecvMediaExtraInfoListener {
    /**
     * The bizCode is not passed here, so a listener is registered per code.
     */
    fun onRecvMediaExtraInfo(uid: Long, data: ByteArray)
}
