package com.yy.hiyo.voice.base.mediav1.bean

import com.yy.hiyo.voice.base.mediav1.protocal.IStreamManager
import com.yy.hiyo.voice.base.mediav1.protocal.IWatcherManager

/** A live room as its watch strategy sees it: where streams are listed and how they are played. */
interface IMediaRoom {
    /**
     * Both may be null; WatchLiveStrategy then skips the stop, watch or lookup.
     */
    val streamManager: IStreamManager?
    val watcherManager: IWatcherManager?
}
