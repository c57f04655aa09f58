package com.yy.hiyo.voice.base.mediav1.bean

/** A watchable stream of user [uid]; [codeRate] is its definition name ("" when it has none). */
abstract class StreamInfo(
    val type: StreamType,
    val subType: StreamSubType,
    val uid: String,
    val provider: ServiceProvider = ServiceProvider.UNKNOWN,
    val codeRate: String = ""
) {
    /**
     * Uses the subclass name, so CDN and engine streams print as their own class.
     */
    override fun toString() =
        "${javaClass.simpleName}(subType=$subType, uid=$uid, codeRate=$codeRate, provider=$provider)"
}
