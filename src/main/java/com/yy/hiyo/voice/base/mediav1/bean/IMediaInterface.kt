package com.yy.hiyo.voice.base.mediav1.bean

import android.view.View

/** The page hosting a preview: puts a playing view behind its content, or takes it away. */
interface IMediaInterface {
    /**
     * With add false, this takes away a view that was added with add true.
     */
    fun addOrRemoveViewToBackground(view: View, add: Boolean)
}
