package com.yy.hiyo.voice.base.mediav1.bean

/** Format of a stream within its [type]: CDN FLV/DASH, engine raw/transcoded video. */
enum class StreamSubType(val type: StreamType) {
    /**
     * A sub type's own type tells CDN formats apart from engine formats.
     */
    STREAM_SUBTYPE_CDN_FLV(StreamType.STREAM_TYPE_CDN_AV),
    STREAM_SUBTYPE_CDN_DASH(StreamType.STREAM_TYPE_CDN_AV),
    STREAM_SUBTYPE_THUNDER_RAW(StreamType.STREAM_TYPE_THUNDER_VIDEO),
    STREAM_SUBTYPE_THUNDER_TRANS(StreamType.STREAM_TYPE_THUNDER_VIDEO)
}
