package com.yy.hiyo.voice.base.mediav1.bean

/** A sub room to join temporarily: its channel id and join token. */
data class JoinRoomData(val cid: String, val token: String? = null)
