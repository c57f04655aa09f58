package com.yy.hiyo.voice.base.mediav1.service

/** Audio part of a live room session. Results are engine codes (0 = ok). */
interface IAudioLiveService {
    /** Stops (true) or resumes (false) sending the local audio. */
    fun stopLocalAudioStream(stop: Boolean)

    /** Hears user [uid] of room [cid]. */
    fun addSubscribe(cid: String, uid: String): Int

    /**
     * Stops hearing user [uid] of room [cid]; returns an engine code.
     */
    fun removeSubscribe(cid: String, uid: String): Int
}
