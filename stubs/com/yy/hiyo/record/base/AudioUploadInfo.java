// Replacement: the record service's upload bean, small working version written for this module.
package com.yy.hiyo.record.base;

import com.yy.base.event.kvo.KvoSource;

/** The upload of one finished recording. KVO name: state. Equality is identity (Object's). */
public class AudioUploadInfo extends KvoSource {
    public enum State { UPLOADING, COMPLETE, FAILED, CANCEL }

    private final String localId;
    private String url;
    private State state;

    public AudioUploadInfo(String localId) { this.localId = localId; }

    /** Same as the owning AudioRecordInfo's localId. */
    public String getLocalId() { return localId; }

    /** Where the uploaded clip can be played from; set before COMPLETE. */
    public String getUrl() { return url; }

    public State getState() { return state; }
}
