/*
 * Tracks which users' voices in other rooms are subscribed, keyed by the other room's cid, and
 * mirrors each change to the audio live service. Subscribing adds only untracked uids above zero
 * and can first drop tracked uids missing from the new list. The unsubscribe methods work per
 * listed uid, per room or for all rooms, calling removeSubscribe for each tracked uid they drop.
 */
package com.yy.voice.mediav1impl.room

import android.content.Context
import com.yy.base.logger.MLog
import com.yy.hiyo.voice.base.mediav1.protocal.IVoiceManager
import com.yy.hiyo.voice.base.mediav1.service.ILiveService

class VoiceRoomVoiceManager(private val cid: String, private val liveService: ILiveService, context: Context, contact: IMediaContact) : BaseMediaService(context, contact), IVoiceManager {

    /**
     * Other cid to its subscribed uids; the set keeps each uid once, so addSubscribe is not
     * repeated for a tracked uid.
     */
    private val subscribeVoiceInfo = mutableMapOf<String, MutableSet<Long>>()

    override fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean) {
        val subscribedUid = subscribeVoiceInfo.getOrPut(otherCid) { mutableSetOf() }
        if (disSubPrevious) {
            // The explicit iterator lets entries be removed while looping without a concurrent
            // modification error.
            val itr = subscribedUid.iterator()
            while (itr.hasNext()) {
                val subUid = itr.next()
                if (!uids.contains(subUid)) {
                    val code = liveService.audioLiveService.removeSubscribe(otherCid, subUid.toString())
                    MLog.info("VoiceRoomVoiceManager", "subscribeOtherRoomVoice: unsubscribe $otherCid $subUid $code in voice")
                    itr.remove()
                }
            }
        }

        // Example: tracked {1, 2}, uids [2, 3, 3, 0] subscribes only 3, once; 2 is tracked and 0
        // fails the check.
        uids.filter { !subscribedUid.contains(it) && it > 0 }.toSet()
                .forEach {
                    val code = liveService.audioLiveService.addSubscribe(otherCid, it.toString())
                    MLog.info("VoiceRoomVoiceManager", "subscribeOtherRoomVoice: subscribe $otherCid $it $code voice")
                    subscribedUid.add(it)
                }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>) {
        val subscribedUid = subscribeVoiceInfo[otherCid] ?: return
        // filter builds a separate list first, so removing from the set inside forEach does not
        // disturb the iteration.
        subscribedUid
                .filter { uids.contains(it) }
                .forEach {
                    subscribedUid.remove(it)
                    val code = liveService.audioLiveService.removeSubscribe(otherCid, it.toString())
                    MLog.info("VoiceRoomVoiceManager", "unsubscribeOtherRoomVoice: unsubscribe $otherCid $it $code in voice")
                }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String) {
        val subscribedUid = subscribeVoiceInfo[otherCid] ?: return
        subscribedUid.forEach {
            val code = liveService.audioLiveService.removeSubscribe(otherCid, it.toString())
            MLog.info("VoiceRoomVoiceManager", "unsubscribeOtherRoomVoice: unsubscribe $otherCid $it $code in voice")
        }
        // The room entry is dropped only after every tracked uid has been passed to
        // removeSubscribe.
        subscribeVoiceInfo.remove(otherCid)
    }

    override fun unsubscribeAllOtherRoomVoice() {
        subscribeVoiceInfo.forEach {
            it.value.forEach { uid ->
                val code = liveService.audioLiveService.removeSubscribe(it.key, uid.toString())
                MLog.info("VoiceRoomVoiceManager", "unsubscribe ${it.key} $uid $code in voice")
            }
        }
        subscribeVoiceInfo.clear()
    }

}
