package com.yy.hiyo.voice.base.offlinevoice

/** Recording and playback lifecycle, for the app (times in ms). */
interface IRecordLifecycle {
    fun onStart()
    fun onSlideCancel()
    fun onPause()
    /**
     * Both success calls carry the clip length in milliseconds.
     */
    fun onRecordSuccess(totalTime: Long)
    fun onSuccess(totalTime: Long)
    fun onFinish()
}
