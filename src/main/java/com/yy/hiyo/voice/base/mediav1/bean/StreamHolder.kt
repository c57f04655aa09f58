package com.yy.hiyo.voice.base.mediav1.bean

import java.util.concurrent.CopyOnWriteArrayList

/** The streams currently known in room [cid] and the state of its CDN lines. */
class StreamHolder(val cid: String) {
    /** Written under the stream manager's lock, read freely by the watch strategies. */
    val streams: MutableList<StreamInfo> = CopyOnWriteArrayList()

    /**
     * Volatile, so a status written on one thread is seen by readers on others.
     */
    @Volatile
    var cdnStatus: CdnStatus = CdnStatus.CDN_CHECKING

    /** Every held stream carries video, so this is true while any stream is held. */
    fun hasVideoStream(): Boolean = streams.isNotEmpty()

    /**
     * Prints the whole stream list.
     */
    override fun toString() = "StreamHolder(cid=$cid, cdnStatus=$cdnStatus, streams=$streams)"
}
