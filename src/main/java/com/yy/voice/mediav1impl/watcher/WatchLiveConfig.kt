package com.yy.voice.mediav1impl.watcher

import com.yy.hiyo.voice.base.mediav1.bean.From

/** How a watch was started: for the room itself or for a swipe-list preview. */
class WatchLiveConfig(val from: From = From.NORMAL)
