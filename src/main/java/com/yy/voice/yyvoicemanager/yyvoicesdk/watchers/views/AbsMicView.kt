package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context

/** Keeps the seat's uid, context and event handler for the IMicView implementations. */
abstract class AbsMicView : IMicView {
    private var mUid = 0L
    /**
     * Set by init. Reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var context: Context
        private set
    protected var handler: IMicViewEventHandler? = null
        private set

    /**
     * Overrides must call super first so context and handler are set before use.
     */
    open fun init(uid: Long, ctx: Context, handler: IMicViewEventHandler?) {
        mUid = uid
        context = ctx
        this.handler = handler
    }

    fun getUid(): Long = mUid
}
