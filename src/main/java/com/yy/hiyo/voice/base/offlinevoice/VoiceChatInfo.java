package com.yy.hiyo.voice.base.offlinevoice;

import com.yy.base.event.kvo.KvoSource;

/**
 * One voice message as its view shows it. The app builds one per message from the uploaded clip's
 * url and its duration; the chat handler then drives the observable fields "state" and "progress"
 * through {@link #setValue(String, Object)}, and views bound to this source follow them.
 */
public class VoiceChatInfo extends KvoSource {
    /**
     * Set at construction; only state and progress change, through setValue.
     */
    private final String url;
    /** Length of the clip in seconds. */
    private final long duration;
    /**
     * A new message starts as STOP until the handler reports otherwise.
     */
    private VoicePlayState state = VoicePlayState.STOP;
    /** Position played so far, in milliseconds. */
    private long progress;

    /**
     * [duration] is in seconds but progress is in milliseconds, so a 30 s clip ends at progress
     * 30000.
     */
    public VoiceChatInfo(String url, long duration) {
        this.url = url;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public long getDuration() {
        return duration;
    }

    public VoicePlayState getState() {
        return state;
    }

    public long getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "VoiceChatInfo{url=" + url + ", duration=" + duration + ", state=" + state + ", progress=" + progress + "}";
    }
}
