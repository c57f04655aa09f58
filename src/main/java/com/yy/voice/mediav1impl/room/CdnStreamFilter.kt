/*
 * Stream predicate that accepts only CdnStreamInfo instances, usable wherever a (StreamInfo) ->
 * Boolean filter is expected.
 */
package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

internal object CdnStreamFilter : (StreamInfo) -> Boolean {
    override fun invoke(stream: StreamInfo): Boolean {
        return stream is CdnStreamInfo
    }

}
