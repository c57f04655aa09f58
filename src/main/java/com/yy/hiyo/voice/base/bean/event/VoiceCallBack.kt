package com.yy.hiyo.voice.base.bean.event

/** Voice room events for the app. */
interface VoiceCallBack {
    /**
     * channel is nullable here, while joinLiveRoom requires a non-null channel.
     */
    fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int)
}
