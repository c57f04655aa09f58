package com.yy.hiyo.voice.base.channelvoice

/** Marker of a view that shows the local camera preview. */
interface IThunderPreviewView
