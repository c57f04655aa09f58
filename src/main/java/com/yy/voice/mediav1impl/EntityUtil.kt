package com.yy.voice.mediav1impl

import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import tv.athena.live.api.wath.bean.LineStreamInfo

/**
 * The result keeps the order and any duplicates of [streams]; non-CDN streams are dropped.
 */
internal object EntityUtil {
    /** The CDN streams among [streams] that were built from one of [lines] (the held objects themselves). */
    fun getMatcherCdnInfo(streams: List<StreamInfo>, lines: Set<LineStreamInfo>): List<StreamInfo> =
        streams.filter { it is CdnStreamInfo && lines.contains(it.lineStreamInfo) }
}
