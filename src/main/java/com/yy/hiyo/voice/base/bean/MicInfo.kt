package com.yy.hiyo.voice.base.bean

/** A user on a mic seat in multi-video mode; [index] is the seat position. */
class MicInfo(var uid: Long = 0, var index: Int = 0, var videoOpen: Boolean = false) {
    /**
     * Sent as a list to updateMultipleVideo; defaults are uid 0, seat 0, video off.
     */
    override fun toString() = "MicInfo(uid=$uid, index=$index, videoOpen=$videoOpen)"
}
