package com.yy.hiyo.voice.base.offlinevoice

/** Voice messages: one handler per room records, sends and plays voice clips. */
interface IVoiceChatService {
    fun isVoiceValid(scene: VoiceScene): Boolean
    /**
     * One handler per [roomId]; destroyHandler with the same id releases it.
     */
    fun createHandler(roomId: String, behavior: IRecordBehavior): IVoiceChatHandler
    fun destroyHandler(roomId: String)
}
