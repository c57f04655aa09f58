package com.yy.hiyo.voice.base.channelvoice

import com.yy.hiyo.voice.base.bean.VideoPositionWrapper

/** The multi-video layout changed; [videos] holds every video's position. */
interface OnVideoLayoutChangeListener {
    /**
     * Each call gives the full list, so a listener can redraw from it alone.
     */
    fun onVideoLayoutChange(videos: List<VideoPositionWrapper>)
}
