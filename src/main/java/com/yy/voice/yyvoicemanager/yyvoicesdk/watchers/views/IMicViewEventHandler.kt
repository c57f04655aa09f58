package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

/** Click and channel context handed to the seat views. */
interface IMicViewEventHandler {
    /** The channel the seats belong to, used in the seat reports. */
    val channelId: String

    /**
     * Receives the uid of the seat that was clicked.
     */
    fun onVideoClick(uid: Long)
}
