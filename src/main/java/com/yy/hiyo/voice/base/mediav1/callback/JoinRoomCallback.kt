package com.yy.hiyo.voice.base.mediav1.callback

/** Marker for join-room listeners of a stream manager (ignored by the current one). */
interface JoinRoomCallback
