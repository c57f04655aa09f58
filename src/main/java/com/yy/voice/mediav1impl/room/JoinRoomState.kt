package com.yy.voice.mediav1impl.room

/** Latest join result reported to a media service. */
enum class JoinRoomState { NONE, JOINING, SUCCESS, FAIL }
