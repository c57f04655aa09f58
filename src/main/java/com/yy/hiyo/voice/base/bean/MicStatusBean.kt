package com.yy.hiyo.voice.base.bean

/** Mic status of a seated user (seat status code, see the mic views). */
class MicStatusBean(var uid: Long = 0, var status: Int = 0) {
    /**
     * Sent as a list to updateMultiMicStatus; status defaults to 0.
     */
    override fun toString() = "MicStatusBean(uid=$uid, status=$status)"
}
