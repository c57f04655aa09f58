package com.yy.hiyo.voice.base.mediav1.bean

import tv.athena.live.api.wath.bean.LineStreamInfo

/**
 * One CDN line of a room, built from the SDK's [lineStreamInfo]; [codeRate] is the line's definition.
 * Compared by identity: removed lines are matched back through [lineStreamInfo].
 */
class CdnStreamInfo(
    type: StreamType,
    subType: StreamSubType,
    uid: String,
    val lineStreamInfo: LineStreamInfo,
    codeRate: String?,
    provider: ServiceProvider
) : StreamInfo(type, subType, uid, provider, codeRate ?: "")
