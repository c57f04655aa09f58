/*
 * Handles audience CDN status callbacks for the stream manager reached through the owning
 * line-info listener. Every event cancels the manager's pending timeout task and is then ignored
 * once the manager is destroyed. END drops CDN streams under the stream lock and notifies stream
 * end; WAIT marks the holder as checking.
 */
package com.yy.voice.mediav1impl.room

import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.hiyo.voice.base.mediav1.bean.CdnStatus
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import tv.athena.live.api.wath.AudienceCDNStatus

internal class CdnStatusListener(private val outer: ListenLineInfoListener) : (AudienceCDNStatus) -> Unit {
    override fun invoke(cdnStatus: AudienceCDNStatus) {
        val manager = outer.manager
        MLog.info(manager.TAG, "onAudienceCDNStatus :$cdnStatus isDestroy:${manager.isDestroy}")
        YYTaskExecutor.removeTask(manager.mTimeOutTask)
        if (manager.isDestroy) {
            return
        }
        when (cdnStatus) {
            AudienceCDNStatus.END -> {
                synchronized(manager.mStreamInfoLock) {
                    // A repeated END returns early, so streams are cleared and the end
                    // notification fires once until the status changes.
                    if (manager.streamHolder.cdnStatus == CdnStatus.CDN_END) return
                    manager.streamHolder.cdnStatus = CdnStatus.CDN_END
                    manager.streamHolder.streams.removeAll(CdnStreamFilter)
                    manager.mCdnStreamInfos.clear()
                    manager.notifyStreamEnd(StreamType.STREAM_TYPE_CDN_AV)
                }
            }
            AudienceCDNStatus.WAIT -> {
                manager.streamHolder.cdnStatus = CdnStatus.CDN_CHECKING
            }
            else -> {
            }
        }
    }
}
