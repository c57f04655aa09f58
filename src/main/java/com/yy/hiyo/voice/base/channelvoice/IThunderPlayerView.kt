package com.yy.hiyo.voice.base.channelvoice

/** Marker of a view that plays a remote video. */
interface IThunderPlayerView
