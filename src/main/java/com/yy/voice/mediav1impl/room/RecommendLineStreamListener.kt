package com.yy.voice.mediav1impl.room

import tv.athena.live.api.wath.bean.LineStreamInfo

/** The recommended CDN lines go to the manager's LineStreamCallback. */
internal class RecommendLineStreamListener(outer: ListenLineInfoListener) : (List<LineStreamInfo>) -> Unit {
    /**
     * Built once, so every list goes to the same callback.
     */
    private val callback = LineStreamCallback(outer.manager)

    override fun invoke(infos: List<LineStreamInfo>) {
        callback(infos)
    }
}
