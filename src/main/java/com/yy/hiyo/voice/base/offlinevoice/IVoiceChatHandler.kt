package com.yy.hiyo.voice.base.offlinevoice

import android.content.Context
import android.view.View

/** Voice messages of one room (implemented in Java: no default bodies here). */
interface IVoiceChatHandler {
    /** The record button bar for [scene]; one view per handler. */
    fun getRecordView(context: Context, scene: VoiceScene): View

    /** A bubble that plays a voice message; [isMe] picks the own-message look. */
    fun createVoiceView(context: Context, isMe: Boolean): View

    /**
     * Gets the recording and playback events of this handler's clips.
     */
    fun setLifecycle(lifecycle: IRecordLifecycle)

    /** Shows or hides the record button and enables it; [disableTips] is shown when it is disabled. */
    fun allowRecord(isShow: Boolean, isEnable: Boolean, disableTips: String)

    /** A message was deleted: stops its playback if it is playing. */
    fun onDeleteMsg(audioUrl: String)

    /**
     * Releases what the handler holds for its room.
     */
    fun destroy()
}
