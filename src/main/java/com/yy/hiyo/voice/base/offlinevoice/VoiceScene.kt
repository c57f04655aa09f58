package com.yy.hiyo.voice.base.offlinevoice

/** Where voice messages are recorded and played: a channel (room) or a private chat. */
enum class VoiceScene {
    /**
     * IVoiceChatService.isVoiceValid is asked per scene.
     */
    CHANNEL,
    IM
}
