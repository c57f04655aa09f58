package com.yy.hiyo.voice.base.channelvoice

/** The video of [uid] stalls. */
interface OnLagCallback {
    /**
     * One callback serves all users; uid tells whose video stalls.
     */
    fun onLag(uid: Long)
}
