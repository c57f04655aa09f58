package com.yy.hiyo.voice.base.mediav1.service

/** Video part of a live room session (no members are used yet). */
interface IVideoLiveService
