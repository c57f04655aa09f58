package com.yy.voice.officialvoice.record

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.yy.base.event.kvo.KvoEventIntent
import com.yy.base.event.kvo.KvoMethodAnnotation
import com.yy.base.event.kvo.helper.KvoBinder
import com.yy.base.memoryrecycle.views.YYLinearLayout
import com.yy.base.memoryrecycle.views.YYTextView
import com.yy.hiyo.voice.base.offlinevoice.VoiceChatInfo
import com.yy.hiyo.voice.base.offlinevoice.VoicePlayState
import java.util.Locale

/**
 * A voice-message bubble: shows its message's duration, play state and play position, following the
 * message's KVO "state" and "progress"; a click hands the message to [voiceView]. [isMe]: own message
 * (aligned to the end) or the other side's (aligned to the start).
 */
class VoiceChatView(context: Context, isMe: Boolean, private val voiceView: IVoiceView) : YYLinearLayout(context) {
    val durationView: TextView = YYTextView(context)
    val stateView: TextView = YYTextView(context)
    val progressView: TextView = YYTextView(context)
    var info: VoiceChatInfo? = null
        private set
    private val binder = KvoBinder(this)

    init {
        orientation = HORIZONTAL
        // Own bubbles sit at the end edge and the other side's at the start; both are centred
        // vertically.
        gravity = (if (isMe) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
        listOf(durationView, stateView, progressView).forEach {
            it.setPadding(8, 4, 8, 4)
            addView(it)
        }
        // A click before setData has no message and does nothing.
        setOnClickListener { info?.let(voiceView::onClickVoice) }
    }

    /** Shows [info] and follows its state and progress from now on (a previous message is unbound). */
    fun setData(info: VoiceChatInfo) {
        this.info = info
        // The duration followed by a double quote, e.g. 12 shows as 12".
        durationView.text = "${info.duration}\""
        // info is set before binding, so the source checks in the handlers below already match the
        // new message.
        binder.singleBindSourceTo(info)
    }

    @KvoMethodAnnotation(name = "state", sourceClass = VoiceChatInfo::class, thread = 1)
    fun onStateChanged(event: KvoEventIntent) {
        // Events from a message this bubble no longer shows are ignored.
        if (event.source<Any>() !== info) return
        stateView.text = event.newValue<VoicePlayState?>()?.name ?: ""
    }

    @KvoMethodAnnotation(name = "progress", sourceClass = VoiceChatInfo::class, thread = 1)
    fun onProgressChanged(event: KvoEventIntent) {
        if (event.source<Any>() !== info) return
        // Play position in ms, shown as m:ss.
        val sec = (event.newValue<Number?>()?.toLong() ?: 0L) / 1000
        // Example: 125000 ms gives 125 s, shown as "2:05"; a null progress shows "0:00". Locale.US
        // keeps ASCII digits.
        progressView.text = String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
    }
}
