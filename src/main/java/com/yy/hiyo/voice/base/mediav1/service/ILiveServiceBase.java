package com.yy.hiyo.voice.base.mediav1.service;

/**
 * The two component getters of {@link ILiveService}, declared in Java so that Kotlin reads them as
 * the properties {@code audioLiveService} and {@code videoLiveService}.
 */
public interface ILiveServiceBase {
    /**
     * The session's audio calls: subscribing to users and the local audio stream.
     */
    IAudioLiveService getAudioLiveService();

    IVideoLiveService getVideoLiveService();
}
