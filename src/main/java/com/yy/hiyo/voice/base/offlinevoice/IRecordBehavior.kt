package com.yy.hiyo.voice.base.offlinevoice

import android.graphics.Rect

/** What the app supplies to a voice chat handler. */
interface IRecordBehavior {
    /** Screen rect of the app's record icon; the record bar takes its height. */
    fun getRecordIconRect(): Rect

    /** The user pressed the record button; false refuses recording. */
    fun onTouchDown(): Boolean

    /**
     * Sends the recorded clip [localId] ([totalTime] in ms) as a message. The returned state, if any,
     * is told when the upload of the clip finishes or fails.
     */
    fun sendMsg(localId: String, totalTime: Long, callback: ISendMsgCallback): ISendMsgState?
}
