/*
 * Keeps at most one voice chat handler per room id: createHandler makes and stores one on the
 * first request for a room, and destroyHandler removes it and destroys it. isVoiceValid accepts
 * every scene.
 */
package com.yy.voice.officialvoice

import android.text.TextUtils
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.utils.SettingFlags
import com.yy.hiyo.voice.base.offlinevoice.IRecordBehavior
import com.yy.hiyo.voice.base.offlinevoice.IVoiceChatHandler
import com.yy.hiyo.voice.base.offlinevoice.IVoiceChatService
import com.yy.hiyo.voice.base.offlinevoice.VoiceScene

class VoiceChatService : IVoiceChatService {
    companion object {
        const val TAG = "VoiceChatService"
    }

    /**
     * One handler per room id. createHandler fills this map and destroyHandler empties it.
     */
    private val mHandlerMap = mutableMapOf<String, IVoiceChatHandler>()
    /**
     * Returns true for every scene, without checking it.
     */
    override fun isVoiceValid(scene: VoiceScene): Boolean {
        return true
    }

    /**
     * A second request for the same room returns the stored handler and ignores the new behavior.
     * Debuggable builds throw instead, unless either of the two setting flags is on.
     */
    override fun createHandler(roomId: String, behavior: IRecordBehavior): IVoiceChatHandler {
        if (TextUtils.isEmpty(roomId)) {
            throw IllegalArgumentException("roomId can not be empty")
        } else {
            val handler = mHandlerMap[roomId]
            if (handler == null) {
                val newHandler = VoiceChatHandler(roomId, behavior)
                mHandlerMap[roomId] = newHandler
                return newHandler
            } else if (RuntimeContext.sIsDebuggable) {
                val pageAutoSwitch = SettingFlags.getBoolean("pageautoswitch", false)
                val pageAutoVoiceSwitch = SettingFlags.getBoolean("pageautovoiceswitch", false)
                // 调试包需要抛出异常
                if (!pageAutoSwitch && !pageAutoVoiceSwitch) {
                    throw IllegalArgumentException("obtain duplication handler with roomId $roomId")
                }
            }
            return handler
        }
    }

    override fun destroyHandler(roomId: String) {
        // An unknown room id gives null here. That case is only logged, and nothing is destroyed.
        val handler = mHandlerMap.remove(roomId)
        MLog.info(
            TAG,
            "destroyHandler roomId: %s, handler == null: %b",
            roomId,
            handler == null
        )
        handler?.destroy()
    }
}
