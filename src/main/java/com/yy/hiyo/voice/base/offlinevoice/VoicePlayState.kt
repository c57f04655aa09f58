package com.yy.hiyo.voice.base.offlinevoice

/** Playback state of one voice message, shown by its view. */
enum class VoicePlayState {
    /**
     * STOP, not LOADING, is the state a new VoiceChatInfo starts in.
     */
    LOADING,
    PLAYING,
    PAUSE,
    COMPLETE,
    ERROR,
    STOP
}
