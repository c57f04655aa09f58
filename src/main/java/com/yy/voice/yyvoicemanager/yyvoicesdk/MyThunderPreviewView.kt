package com.yy.voice.yyvoicemanager.yyvoicesdk

import android.content.Context
import com.thunder.livesdk.video.ThunderPlayerView
import com.yy.hiyo.voice.base.channelvoice.IThunderPreviewView

/** The view the engine renders the local camera into (startLive / startCameraPreview). */
internal class MyThunderPreviewView(context: Context?) : ThunderPlayerView(context), IThunderPreviewView
