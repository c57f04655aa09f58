package com.yy.voice.mediav1impl.watcher

import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo

/** Room information a watcher asks for: the streams known for a uid. */
fun interface IWatcherInfoFetcher {
    /**
     * [uid] is compared with StreamInfo.uid, which is the user id as text.
     */
    fun getStreams(uid: String): List<StreamInfo>
}
