package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context

internal object MicViewFactory {
    const val TYPE_ROUND = 1

    /** Type 1 gives a round seat, any other type a rectangular video tile. */
    fun getTypeMicView(type: Int, context: Context, uid: Long, handler: IMicViewEventHandler?): IMicView {
        // init runs before the view is returned, so callers always get a ready view.
        val view: AbsMicView = if (type == TYPE_ROUND) RoundMicView() else RecMicView()
        view.init(uid, context, handler)
        return view
    }
}
