package com.yy.hiyo.voice.base.channelvoice

/** Size of a remote user's video as it is rendered. */
interface IRemoteVideoStatsCallback {
    /**
     * Reported per uid, so one listener serves every remote video.
     */
    fun onRemoteVideoStats(uid: Long, width: Int, height: Int)
}
