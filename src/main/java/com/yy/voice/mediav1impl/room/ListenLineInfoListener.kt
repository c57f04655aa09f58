/*
 * Registers one recommend-line callback and one CDN status callback on each listener it receives,
 * both reaching this object's manager.
 */
package com.yy.voice.mediav1impl.room

import tv.athena.live.api.wath.AudienceLineStreamInfoListener

internal class ListenLineInfoListener(val manager: VoiceRoomStreamManager) : (AudienceLineStreamInfoListener) -> Unit {
    override fun invoke(watcherInfoListener: AudienceLineStreamInfoListener) {
        watcherInfoListener.onRecommendLineStream(RecommendLineStreamListener(this))
        watcherInfoListener.onAudienceCDNStatus(CdnStatusListener(this))
    }
}
