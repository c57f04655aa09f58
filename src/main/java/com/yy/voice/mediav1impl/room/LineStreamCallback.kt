/*
 * Reconciles a pushed CDN line list with the stream manager's held streams and notifies listeners
 * of the change. Each push cancels the pending timeout report, diffs the new list against the
 * stored one, replaces it, updates the holder's streams, then reports removals before additions.
 * The work runs under the manager's mStreamInfoLock, which its Thunder stream handlers also use.
 */
package com.yy.voice.mediav1impl.room

import com.yy.appbase.account.AccountUtil
import com.yy.base.logger.MLog
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.SettingFlags
import com.yy.base.utils.SystemUtils
import com.yy.hiyo.voice.base.mediav1.bean.CdnStatus
import com.yy.hiyo.voice.base.mediav1.bean.ServiceProvider
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType
import com.yy.hiyo.voice.base.mediav1.bean.StreamType
import com.yy.voice.mediav1impl.EntityUtil

import tv.athena.live.api.wath.bean.LineStreamInfo

internal class LineStreamCallback(private val manager: VoiceRoomStreamManager) :
        (List<LineStreamInfo>) -> Unit {
    override fun invoke(infos: List<LineStreamInfo>) {
        MLog.info(manager.TAG, "onRecommendLineStream list:$infos, destroy:${manager.isDestroy()}")

        // Any reply, even one that is then ignored, cancels the timeout report scheduled in
        // listenLineInfo.
        YYTaskExecutor.removeTask(manager.mTimeOutTask)
        //自己已在连线用户中或已销毁时忽略
        if (infos.isNotEmpty() && infos[0].joinUids.contains(AccountUtil.getUid()) || manager.isDestroy()) {
            return
        }
        synchronized(manager.mStreamInfoLock) {
            // Diffs use LineStreamInfo equality against the previous list: old [A, B] and new [B,
            // C] give removed {A} and added {C}.
            val removed = manager.mCdnStreamInfos.subtract(infos)
            val added = infos.subtract(manager.mCdnStreamInfos)

            manager.mCdnStreamInfos.clear()
            manager.mCdnStreamInfos.addAll(infos)

            //有流的时候状态改为CDN_AVAILABLE
            if (manager.mCdnStreamInfos.isNotEmpty()) {
                manager.streamHolder.cdnStatus = CdnStatus.CDN_AVAILABLE
            }
            val removedInfo = mutableListOf<StreamInfo>()
            val addedInfo = mutableListOf<StreamInfo>()

            if (removed.isNotEmpty()) {
                // Held streams matched to the vanished infos are dropped, and the same list goes
                // to listeners.
                removedInfo.addAll(EntityUtil.getMatcherCdnInfo(manager.streamHolder.streams, removed))
                manager.streamHolder.streams.removeAll(removedInfo)
            }
            if (added.isNotEmpty()) {
                addedInfo.addAll(added.map { info ->
                    StreamInfoUtil.createCdnStreamInfo(info)
                })
                if (SystemUtils.isShowEnvSetting()) {
                    //下面代码用于设置指定的流提供商
                    val flvProvider = SettingFlags.getIntValue("key_flv_provider", -1)
                    if (flvProvider != -1) {
                        // Values 0, 1 and 2 pick a provider; other values map to UNKNOWN.
                        val provider = when (flvProvider) {
                            0 -> ServiceProvider.TENCENT
                            1 -> ServiceProvider.ALIYUN
                            2 -> ServiceProvider.WANGSU
                            else -> {
                                ServiceProvider.UNKNOWN
                            }
                        }
                        val preferProviderStream = addedInfo.filter { stream ->
                            stream.subType == StreamSubType.STREAM_SUBTYPE_CDN_FLV && stream.provider == provider
                        }
                        addedInfo.removeAll(preferProviderStream)
                        // Preferred FLV streams move to the front, so the first stream that
                        // notifyInfoAdded hands to the watch callback is one of them.
                        addedInfo.addAll(0, preferProviderStream)
                    }
                }

                manager.streamHolder.streams.addAll(addedInfo)
            }
            // Listeners hear removals before additions, with the lock still held.
            if (removed.isNotEmpty()) {
                manager.notifyInfoRemove(removedInfo, StreamType.STREAM_TYPE_CDN_AV)
            }

            if (added.isNotEmpty()) {
                manager.notifyInfoAdded(addedInfo, StreamType.STREAM_TYPE_CDN_AV)
            }
        }

    }



}
