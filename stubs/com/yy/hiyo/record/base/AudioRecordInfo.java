// Replacement: the record service's recording bean, small working version written for this module.
package com.yy.hiyo.record.base;

import com.yy.base.event.kvo.KvoSource;

/** One recording session. KVO names: time, state, uploadInfo. Equality is identity (Object's). */
public class AudioRecordInfo extends KvoSource {
    public enum State { RECORDING, CANCEL, COMPLETE, ERROR, UPLOAD_SUCCESS, UPLOAD_FAILED }

    private long time;
    private long totalTime;
    private String localId;
    private State state;
    private AudioUploadInfo uploadInfo;

    /** Recorded so far, in ms. */
    public long getTime() { return time; }

    /** Length of the finished clip, in ms. */
    public long getTotalTime() { return totalTime; }

    public String getLocalId() { return localId; }

    public State getState() { return state; }

    public AudioUploadInfo getUploadInfo() { return uploadInfo; }
}
