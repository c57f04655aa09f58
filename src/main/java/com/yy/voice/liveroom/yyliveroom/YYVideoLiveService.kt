package com.yy.voice.liveroom.yyliveroom

import com.yy.hiyo.voice.base.mediav1.service.IVideoLiveService
import tv.athena.live.base.manager.LiveRoomComponentManager

/** Video side of a room; no video call is made through it yet. */
internal class YYVideoLiveService(private val mLiveRoomComponentManager: LiveRoomComponentManager?) : IVideoLiveService
