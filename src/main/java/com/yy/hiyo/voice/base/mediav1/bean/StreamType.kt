package com.yy.hiyo.voice.base.mediav1.bean

/** Kind of a watchable stream: a CDN line (audio+video) or a real-time engine video. */
enum class StreamType {
    STREAM_TYPE_CDN_AV,
    STREAM_TYPE_THUNDER_VIDEO
}

/**
 * Top-level aliases; they are the same enum instances as the constants.
 */
val cdnType: StreamType = StreamType.STREAM_TYPE_CDN_AV
val thunderType: StreamType = StreamType.STREAM_TYPE_THUNDER_VIDEO
