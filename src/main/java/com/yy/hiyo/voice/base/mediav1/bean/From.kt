package com.yy.hiyo.voice.base.mediav1.bean

/** Why a stream is watched: the room itself, or a preview in the swipe list. */
enum class From {
    /**
     * notifyStreamStateChange in WatchLiveStrategy always passes NORMAL.
     */
    NORMAL,
    SWIPE_LIST_PREVIEW
}
