package com.yy.hiyo.voice.base.bean

/** Beauty/filter effect applied to the local video, handed to the engine as it is. */
class VideoEffect

/** Configuration that initialises the video effect module, handed to the engine as it is. */
class VideoEffectConfig
