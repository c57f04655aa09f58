package com.yy.hiyo.voice.base.channelvoice

/** Statistics of the video this client publishes. */
interface ILocalVideoStatsCallback {
    /**
     * Registered through registerLocalVideoCallback; values arrive as the engine reports them.
     */
    fun onLocalVideoStats(sendBitrate: Int, frameRate: Int)
}
