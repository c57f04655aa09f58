// Replacement: the record service's playback bean, small working version written for this module.
package com.yy.hiyo.record.base;

import com.yy.base.event.kvo.KvoSource;

/** One playback of a clip. KVO names: state, time. Equality is identity (Object's). */
public class AudioPlayInfo extends KvoSource {
    public enum State { START, PAUSE, RESUME, STOP, COMPLETE, ERROR, DOWNLOAD_FAILED }

    /** How often "time" is reported, in ms; read at each report, so it may be set after playRecord returns. */
    public int progressInterval = 100;

    private final String recordUrl;
    private State state;
    private long time;

    public AudioPlayInfo(String recordUrl) { this.recordUrl = recordUrl; }

    public String getRecordUrl() { return recordUrl; }

    public State getState() { return state; }

    /** Play position, in ms. */
    public long getTime() { return time; }
}
