/*
 * Builds the stream descriptors used for playback: CDN streams from a LineStreamInfo, and Thunder
 * streams as either raw or transcoded by id. Every CDN stream is typed as CDN AV with the FLV
 * subtype, and its integer provider is mapped to a ServiceProvider value.
 */
package com.yy.voice.mediav1impl.room

import com.yy.hiyo.voice.base.mediav1.bean.CdnStreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.ServiceProvider
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.hiyo.voice.base.mediav1.bean.ThunderVideoStreamInfo
import com.yy.voice.mediav1impl.VideoUtils
import tv.athena.live.api.wath.bean.LineStreamInfo

internal object StreamInfoUtil {
    /**
     * cdn播放
     * serviceProvider 只区分阿里、网宿、腾讯这几家CDN
     * streamDefinition 播放name
     */
    fun createCdnStreamInfo(lineInfo: LineStreamInfo): CdnStreamInfo {
        val serviceProvider = lineInfo.serviceProvider
        val streamType = StreamType.STREAM_TYPE_CDN_AV
        val subType = StreamSubType.STREAM_SUBTYPE_CDN_FLV
        // Only the first joined uid is used, and an empty uid list falls back to "0".
        val uid = lineInfo.joinUids.firstOrNull()?.toString() ?: "0"

        return CdnStreamInfo(
            streamType, subType, uid, lineInfo, lineInfo.streamDefinition, getServiceProvider(serviceProvider)
        )
    }

    fun createThunderStreamInfo(uid: String, subType: StreamSubType = StreamSubType.STREAM_SUBTYPE_THUNDER_RAW): ThunderVideoStreamInfo {
        // Raw streams are built with transcode id 0.
        return ThunderVideoStreamInfo(subType, uid, 0)
    }

    fun createThunderTransStreamInfo(uid: String, id: Int, width: Int = 0, height: Int = 0): ThunderVideoStreamInfo {
        // The code rate comes from the transcode id, while width and height stay 0 unless the
        // caller passes them.
        val codeRate = VideoUtils.getDefinitionByTransId(id)
        return ThunderVideoStreamInfo(StreamSubType.STREAM_SUBTYPE_THUNDER_TRANS, uid, id, width, height, codeRate)
    }

    private fun getServiceProvider(provider: Int): ServiceProvider {
        // Only codes 1, 3 and 4 map to named providers, and any other value, such as 2, gives
        // UNKNOWN.
        return when (provider) {
            1 -> ServiceProvider.ALIYUN
            3 -> ServiceProvider.WANGSU
            4 -> ServiceProvider.TENCENT
            else -> ServiceProvider.UNKNOWN
        }
    }
}
