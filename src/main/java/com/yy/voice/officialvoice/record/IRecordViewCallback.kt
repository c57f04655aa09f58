package com.yy.voice.officialvoice.record

import android.graphics.Rect

/** What RecordView's press-to-talk gesture asks of its owner (VoiceChatHandler). */
interface IRecordViewCallback {
    /** Starts recording; false when it could not start (the view then shows the tip and resets). */
    fun startRecord(): Boolean

    /**
     * Drops the recording instead of finishing it; removeView is passed through as the gesture
     * decides.
     */
    fun cancelRecord(removeView: Boolean)

    fun finishRecord()

    /** Screen rect of the record icon; a DOWN inside it starts the gesture. */
    fun getRecordIconRect(): Rect

    fun canRecord(): Boolean

    fun isOpenMic(): Boolean
}
