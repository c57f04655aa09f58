package com.yy.hiyo.voice.base.mediav1.protocal

/** Hearing users of other rooms (parameter names are used by name at call sites). */
interface IVoiceManager {
    /**
     * Parameter names are part of the contract: renaming them breaks call sites that pass them by
     * name.
     */
    fun subscribeOtherRoomVoice(cid: String, mutableList: List<Long>, startMix: Boolean)
    fun unsubscribeOtherRoomVoice(cid: String, mutableList: List<Long>)
    fun unsubscribeOtherRoomVoice(cid: String)
    fun unsubscribeAllOtherRoomVoice()
}
