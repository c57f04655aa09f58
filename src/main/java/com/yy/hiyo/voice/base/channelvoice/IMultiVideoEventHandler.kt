package com.yy.hiyo.voice.base.channelvoice

/** Events of the multi-video seats for the app. */
interface IMultiVideoEventHandler {
    /**
     * Passed, nullable, to initMultipleVideoContainer; uid is the clicked seat's user.
     */
    fun onVideoClick(uid: Long)
}
