package com.yy.hiyo.voice.base.mediav1.bean

/**
 * A video stream of [uid] in the real-time engine: raw (id 0, no size or code rate) or transcoded
 * (transcode [id] with its definition). Equal by (subType, uid, id), so a repeated list is no change.
 */
class ThunderVideoStreamInfo(
    subType: StreamSubType,
    uid: String,
    val id: Int,
    val width: Int = 0,
    val height: Int = 0,
    codeRate: String = ""
) : StreamInfo(StreamType.STREAM_TYPE_THUNDER_VIDEO, subType, uid, ServiceProvider.UNKNOWN, codeRate) {

    /**
     * Size and code rate are ignored, so a transcode that changes only its size still equals the
     * old one.
     */
    override fun equals(other: Any?): Boolean =
        other is ThunderVideoStreamInfo && other.subType == subType && other.uid == uid && other.id == id

    /**
     * Built from the same three fields as equals, which keeps hash sets and maps consistent.
     */
    override fun hashCode(): Int = (subType.hashCode() * 31 + uid.hashCode()) * 31 + id

    override fun toString() = "ThunderVideoStreamInfo(subType=$subType, uid=$uid, id=$id, ${width}x$height, codeRate=$codeRate)"
}
