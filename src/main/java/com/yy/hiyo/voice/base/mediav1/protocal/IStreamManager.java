package com.yy.hiyo.voice.base.mediav1.protocal;

import com.yy.hiyo.voice.base.mediav1.bean.StreamHolder;
import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo;
import com.yy.hiyo.voice.base.mediav1.callback.IStreamStatusListener;

import java.util.List;

/**
 * Keeps the watchable streams of a room (CDN lines and engine videos) and reports their changes.
 * Declared in Java so that Kotlin reads {@code streamHolder} as a property.
 */
public interface IStreamManager {
    /** Starts listening for the room's CDN lines ({@code info}: the broadcast extra, may be empty). */
    void listenLineInfo(String info);

    /**
     * Read by WatchLiveStrategy on each open; a null holder there means no lines.
     */
    StreamHolder getStreamHolder();

    void addStreamListener(IStreamStatusListener listener);

    /**
     * WatchLiveStrategy has its own method of this name, which opens a line when video turns on.
     */
    void bizChangeToVideoMode(boolean videoMode);

    /** Asks the server for the room's lines again. */
    void forceRefreshLineInfo();

    /** The engine video of {@code uid} stopped. */
    void onThunderVideoStopped(String uid);

    /** The engine videos of {@code uid} available now. */
    void onThunderStreamReady(String uid, List<StreamInfo> streams);
}
