package com.yy.hiyo.voice.base.channelvoice

/** Settings of a multi-video container. */
class MultiVideoConfig(var channelId: String = "") {
    /**
     * channelId defaults to empty; the config is a required argument of
     * initMultipleVideoContainer.
     */
    override fun toString() = "MultiVideoConfig(channelId=$channelId)"
}
