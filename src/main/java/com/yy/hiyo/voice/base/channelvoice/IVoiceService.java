package com.yy.hiyo.voice.base.channelvoice;

import com.yy.hiyo.voice.base.bean.CompressorParam;
import com.yy.hiyo.voice.base.bean.KtvAudioEffect;
import com.yy.hiyo.voice.base.bean.LimterParam;
import com.yy.hiyo.voice.base.bean.ReverbExParameter;
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack;

import java.util.List;

/**
 * The live voice session: joining a channel, publishing and hearing audio, mixing music and audio
 * effects. Declared in Java without nullness annotations on purpose: implementers choose the
 * nullability of each parameter (VoiceManager overrides joinNonMultiRoom with non-null types, while
 * it calls the same member with nullable ones).
 */
public interface IVoiceService {

    /** Music mixing progress. */
    interface OnAudioPlayCallback {
        void onAudioPlayStart();

        void onAudioPlayEnd();
    }

    /**
     * Implementers of IKtvLiveServiceExtend must also implement its four-argument overload with a
     * VoiceType.
     */
    void joinNonMultiRoom(String channel, long mineUid, VoiceCallBack voiceCallBack);

    /** Leaves the channel; isInRoom() is false afterwards. */
    void exitChannel(String channel);

    boolean isInRoom();

    void updateToken(String channel, byte[] token);

    void setSceneId(String channelId, long sceneId);

    void enablePublishAudio(int audioSrc);

    void disablePublishAudio(int audioSrc);

    boolean isAudioPublishEnabled(int audioSrc);

    boolean isAudioPublishDisabled(int audioSrc);

    void setMicVolume(int volume);

    void muteRemoteAudioStream(List<Long> uids, boolean muted);

    void muteRemoteAudioStream(Long uid, boolean muted);

    void muteAllRemoteAudioStreams(boolean muted);

    void publishByMode(int mode);

    void enableMediaMode(boolean enable);

    void enableAIDenoise(boolean enable);

    int sendUserAppMsgData(byte[] msgData, long uid, long playerTs);

    /**
     * resumeAudioMixing asks for the same enablePublish flag again.
     */
    void startAudioMixing(String filePath, String uri, OnAudioPlayCallback onAudioPlayCallback, boolean enablePublish);

    void pauseAudioMixing();

    void resumeAudioMixing(boolean enablePublish);

    void stopAudioMixing();

    void adjustAudioMixingVolume(int volume);

    long getCurrentPlayerTimeMS();

    long getTotalPlayTimeMS();

    void enableAudioPlaySpectrum(boolean enable);

    void setEnableReverb(boolean enable);

    int setReverbExParameter(ReverbExParameter param);

    void setEnableEqualizer(boolean enabled);

    int setEqGains(int[] gains);

    void setEnableCompressor(boolean enabled);

    int setCompressorParam(CompressorParam param);

    void setEnableLimiter(boolean enabled);

    int setLimiterParam(LimterParam param);

    void setAudioEffect(KtvAudioEffect effect);

    /**
     * Sample rate and channel count come with each enable call, as in transformPcm2Acc.
     */
    void enableCapturePcmDataCallBack(boolean enable, int sampleRate, int channel);

    void enableRenderPcmDataCallBack(boolean enable, int sampleRate, int channel);

    /**
     * Nullness is left open here; the Kotlin transPCM2AAC of IKtvLiveServiceExtend has a non-null
     * return type.
     */
    byte[] transformPcm2Acc(byte[] pcmData, int sampleRate, int channel);
}
