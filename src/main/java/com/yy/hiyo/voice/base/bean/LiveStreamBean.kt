package com.yy.hiyo.voice.base.bean

import com.yy.hiyo.voice.base.mediav1.bean.StreamType

/** The stream this client is watching: owner uid, kind and code rate. */
class LiveStreamBean(val uid: String, val type: StreamType, val codeRate: String) {
    /**
     * Returned, nullable, by getStreamInfo(); uid is a String, not a Long.
     */
    override fun toString() = "LiveStreamBean(uid=$uid, type=$type, codeRate=$codeRate)"
}
