// Replacement: the record service contract (recorder, upload, clip player), small working version written for this module.
package com.yy.hiyo.record.base;

/** Recording, upload and playback of voice clips; results arrive as KVO changes on the returned beans. */
public interface IRecordService {
    /** 2: the audio permission must be requested first; 3: recording is not supported; anything else: OK. */
    int isRecordSupport();

    /** Starts a recording of at most maxTime ms; null when the recorder could not start. */
    AudioRecordInfo startRecord(String business, String roomId, long maxTime);

    void cancelRecord(AudioRecordInfo info);

    /** Ends the recording (COMPLETE); with upload, the clip then goes to the file server. */
    void stopRecord(AudioRecordInfo info, boolean upload);

    /** Plays the clip at url; never null. */
    AudioPlayInfo playRecord(String url);

    void pausePlayRecord(AudioPlayInfo info);

    void resumePlayRecord(AudioPlayInfo info);

    void stopPlayRecord(AudioPlayInfo info);
}
