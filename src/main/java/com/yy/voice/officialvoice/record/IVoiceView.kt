package com.yy.voice.officialvoice.record

import com.yy.hiyo.voice.base.offlinevoice.VoiceChatInfo

/** What a voice-message bubble (VoiceChatView) asks of its owner (VoiceChatHandler). */
interface IVoiceView {
    /** Plays, pauses or resumes the bubble's clip. */
    fun onClickVoice(info: VoiceChatInfo)

    /** The clip currently held by the player, if any. */
    fun getCurrentPlayInfo(): VoiceChatInfo?
}
