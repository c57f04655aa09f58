package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.hiyo.voice.base.channelvoice.IThunderPlayerView

/** The view the engine renders a remote user's video into (watch, reusePlay, link mic). */
internal class MyThunderPlayerView(context: Context?) : ThunderPlayerView(context), IThunderPlayerView
