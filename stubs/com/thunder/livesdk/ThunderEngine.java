// Stand-in: the real-time audio/video engine; plain, drivable, not the real SDK.
package com.thunder.livesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps everything it is told (getters below) and calls its handlers back. Events the engine starts itself
 * (join success, leave, mixing start, capture status, first local frame) are posted to the main looper;
 * the remote-side drivers (remote..., mixing..., localVideoStats) dispatch at once on the caller's thread.
 */
public class ThunderEngine {
    public static final int OK = 0, ERR_INVALID_ARG = -2, ERR_NOT_IN_ROOM = -3, ERR_TOO_LONG = -4,
            ERR_FILE_NOT_FOUND = -5, ERR_INVALID_STATE = -6;
    public static final int MAX_APP_MSG_BYTES = 1024;
    public static final int MEDIA_MODE_NORMAL = 0, MEDIA_MODE_ONLY_AUDIO = 1;
    public static final int CAPTURE_STARTED = 0, CAPTURE_STOPPED = 1;
    public static final int SAVER_ONLY_CAPTURE = 0, SAVER_ONLY_RENDER = 1, SAVER_BOTH = 2;
    public static final int FILE_MODE_OVERWRITE = 0, FILE_MODE_APPEND = 1;
    /** A local mixing file plays 16 bytes per millisecond (128 kbit/s): duration = file length / 16. */
    public static final int MIXING_BYTES_PER_MS = 16;
    private static final String TAG = "ThunderEngine";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ThunderEventHandler> handlers = new CopyOnWriteArrayList<>();
    private IThunderLogCallback logCallback;
    private IThunderMediaExtraInfoCallback extraInfoCallback;

    private String roomName, uid, middlewareInfo, publishCdnRoom;
    private byte[] token;
    private long joinTs, sceneId;
    private int roomMode = -1, mediaMode = MEDIA_MODE_NORMAL, publishMode = -1, micVolume = 100;
    private boolean localAudioStopped = true, allRemoteAudioStopped, allRemoteVideoStopped, aiDenoise;
    private final List<String> parameters = new ArrayList<>();
    private final Set<String> remoteAudioStopped = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> subscribes = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, View> remoteViews = Collections.synchronizedMap(new HashMap<>());
    private final List<byte[]> sentAppMsgs = new CopyOnWriteArrayList<>();
    private final List<byte[]> sentExtraInfos = new CopyOnWriteArrayList<>();

    private String mixingFile;
    private boolean mixingPaused, mixingPublish, spectrumEnabled;
    private int mixingVolume = 100;
    private long mixingPosition, mixingDuration;

    private boolean reverbEnabled, equalizerEnabled, compressorEnabled, limiterEnabled;
    private Object reverbParam, compressorParam, limiterParam, videoEffectConfig, videoEffect;
    private int[] eqGains;
    private int voiceChanger, soundEffect;

    private boolean capturePcmCallbackEnabled, renderPcmCallbackEnabled;
    private int captureSampleRate, captureChannel, renderSampleRate, renderChannel;
    private int saverMode = -1;
    private OutputStream saverOut;

    private View localVideoView;
    private boolean previewStarted, localVideoStopped = true, frontCamera = true;
    private long localVideoStartTs;
    private int mirrorMode, videoPlayType = -1, videoCodeRate = -1, videoQualityLevel = -1;

    /** Callers give the app's context; the stand-in keeps nothing from it. */
    public ThunderEngine(Context ctx) { }

    public void addEventHandler(ThunderEventHandler h) { if (h != null && !handlers.contains(h)) handlers.add(h); }
    public void removeEventHandler(ThunderEventHandler h) { handlers.remove(h); }
    public void setLogCallback(IThunderLogCallback cb) { logCallback = cb; }
    public IThunderLogCallback getLogCallback() { return logCallback; }

    private void log(int level, String msg) {
        IThunderLogCallback cb = logCallback;
        if (cb != null) cb.onThunderLogWithLevel(level, TAG, msg);
    }

    private int fail(int code, String what) { log(4, what + " failed: " + code); return code; }

    private interface Event { void fire(ThunderEventHandler h); }

    private void dispatch(Event e) { for (ThunderEventHandler h : handlers) e.fire(h); }

    private void post(Event e) { main.post(() -> dispatch(e)); }

    // ---- room ----
    public int joinRoom(byte[] token, String roomName, String uid) {
        if (roomName == null || roomName.isEmpty() || uid == null || uid.isEmpty()) return fail(ERR_INVALID_ARG, "joinRoom room=" + roomName + " uid=" + uid);
        this.token = token; this.roomName = roomName; this.uid = uid;
        long ts = joinTs = SystemClock.elapsedRealtime();
        log(2, "joinRoom room=" + roomName + " uid=" + uid);
        main.post(() -> { if (roomName.equals(this.roomName) && ts == joinTs) dispatch(h -> h.onJoinRoomSuccess(roomName, uid, (int) (SystemClock.elapsedRealtime() - ts))); });
        return OK;
    }

    public int leaveRoom() {
        if (roomName == null) return fail(ERR_NOT_IN_ROOM, "leaveRoom");
        ThunderEventHandler.RoomStats stats = new ThunderEventHandler.RoomStats();
        stats.roomName = roomName; stats.uid = uid; stats.duration = SystemClock.elapsedRealtime() - joinTs;
        log(2, "leaveRoom " + stats);
        roomName = null; token = null; joinTs = 0;
        subscribes.clear();
        post(h -> h.onLeaveRoom(stats));
        return OK;
    }

    public String getRoomName() { return roomName; }
    public String getUid() { return uid; }
    public byte[] getToken() { return token; }
    public int updateToken(byte[] t) { if (roomName == null) return fail(ERR_NOT_IN_ROOM, "updateToken"); token = t; return OK; }
    public int setSceneId(long id) { sceneId = id; return OK; }
    public long getSceneId() { return sceneId; }
    public int setRoomMode(int mode) { roomMode = mode; return OK; }
    public int getRoomMode() { return roomMode; }
    public int setMediaMode(int mode) { mediaMode = mode; return OK; }
    public int getMediaMode() { return mediaMode; }
    public int setParameters(String p) { if (p == null || p.isEmpty()) return fail(ERR_INVALID_ARG, "setParameters"); parameters.add(p); return OK; }
    public List<String> getParameters() { return new ArrayList<>(parameters); }
    public int setMiddlewareInfo(String info) { middlewareInfo = info; return OK; }
    public String getMiddlewareInfo() { return middlewareInfo; }

    // ---- audio ----
    public int stopLocalAudioStream(boolean stop) { localAudioStopped = stop; return OK; }
    public boolean isLocalAudioStopped() { return localAudioStopped; }
    public int setPublishMode(int mode) { publishMode = mode; return OK; }
    public int getPublishMode() { return publishMode; }
    public int setMicVolume(int v) { if (v < 0) return fail(ERR_INVALID_ARG, "setMicVolume"); micVolume = v; return OK; }
    public int getMicVolume() { return micVolume; }
    public int stopRemoteAudioStream(String uid, boolean stop) {
        if (uid == null || uid.isEmpty()) return fail(ERR_INVALID_ARG, "stopRemoteAudioStream");
        if (stop) remoteAudioStopped.add(uid); else remoteAudioStopped.remove(uid);
        return OK;
    }
    public Set<String> getRemoteAudioStopped() { return new LinkedHashSet<>(remoteAudioStopped); }
    public int stopAllRemoteAudioStreams(boolean stop) { allRemoteAudioStopped = stop; return OK; }
    public boolean isAllRemoteAudioStopped() { return allRemoteAudioStopped; }
    public int stopAllRemoteVideoStreams(boolean stop) { allRemoteVideoStopped = stop; return OK; }
    public boolean isAllRemoteVideoStopped() { return allRemoteVideoStopped; }
    public int enableAIDenoise(boolean enable) { aiDenoise = enable; return OK; }
    public boolean isAIDenoiseEnabled() { return aiDenoise; }
    public int addSubscribe(String roomId, String uid) {
        if (roomId == null || roomId.isEmpty() || uid == null) return fail(ERR_INVALID_ARG, "addSubscribe");
        subscribes.add(roomId + ":" + uid); return OK;
    }
    public int removeSubscribe(String roomId, String uid) { return subscribes.remove(roomId + ":" + uid) ? OK : ERR_INVALID_STATE; }
    /** Entries "roomId:uid". */
    public Set<String> getSubscribes() { return new LinkedHashSet<>(subscribes); }

    // ---- messages / extra info ----
    public int sendUserAppMsgData(byte[] data) {
        if (roomName == null) return fail(ERR_NOT_IN_ROOM, "sendUserAppMsgData");
        if (data == null || data.length == 0) return fail(ERR_INVALID_ARG, "sendUserAppMsgData");
        if (data.length > MAX_APP_MSG_BYTES) return fail(ERR_TOO_LONG, "sendUserAppMsgData");
        sentAppMsgs.add(data.clone()); return OK;
    }
    public List<byte[]> getSentAppMsgs() { return new ArrayList<>(sentAppMsgs); }
    public int setMediaExtraInfoCallback(IThunderMediaExtraInfoCallback cb) { extraInfoCallback = cb; return OK; }
    public int sendMediaExtraInfo(ByteBuffer data, int len) {
        if (roomName == null) return fail(ERR_NOT_IN_ROOM, "sendMediaExtraInfo");
        if (data == null || len <= 0 || len > data.remaining()) return fail(ERR_INVALID_ARG, "sendMediaExtraInfo");
        byte[] out = new byte[len];
        data.duplicate().get(out);
        sentExtraInfos.add(out); return OK;
    }
    public List<byte[]> getSentExtraInfos() { return new ArrayList<>(sentExtraInfos); }

    // ---- mixing ----
    public int startAudioMixing(String path, boolean publish) {
        if (path == null || path.isEmpty()) return fail(ERR_INVALID_ARG, "startAudioMixing");
        boolean uri = path.contains("://");
        File f = new File(path);
        if (!uri && !f.isFile()) return fail(ERR_FILE_NOT_FOUND, "startAudioMixing " + path);
        mixingFile = path; mixingPublish = publish; mixingPaused = false; mixingPosition = 0;
        mixingDuration = uri ? 0 : f.length() / MIXING_BYTES_PER_MS;
        log(2, "startAudioMixing " + path);
        post(ThunderEventHandler::onAudioMixingStart);
        return OK;
    }
    public int pauseAudioMixing() { if (mixingFile == null) return fail(ERR_INVALID_STATE, "pauseAudioMixing"); mixingPaused = true; return OK; }
    public int resumeAudioMixing() { if (mixingFile == null) return fail(ERR_INVALID_STATE, "resumeAudioMixing"); mixingPaused = false; return OK; }
    public int setAudioMixingPublish(boolean publish) { mixingPublish = publish; return OK; }
    public int stopAudioMixing() { if (mixingFile == null) return ERR_INVALID_STATE; mixingFile = null; mixingPaused = false; mixingPosition = 0; mixingDuration = 0; return OK; }
    public int setAudioMixingVolume(int v) { if (v < 0) return fail(ERR_INVALID_ARG, "setAudioMixingVolume"); mixingVolume = v; return OK; }
    public long getAudioMixingCurrentPosition() { return mixingPosition; }
    public long getAudioMixingDuration() { return mixingDuration; }
    public String getMixingFile() { return mixingFile; }
    public boolean isMixingPaused() { return mixingPaused; }
    public boolean isMixingPublished() { return mixingPublish; }
    public int getMixingVolume() { return mixingVolume; }
    public int enableAudioSpectrum(boolean enable) { spectrumEnabled = enable; return OK; }
    public boolean isAudioSpectrumEnabled() { return spectrumEnabled; }

    /** Driver: the mixing file plays on for ms (not while paused); reaching the duration ends it. */
    public void mixingAdvance(long ms) {
        if (mixingFile == null || mixingPaused) return;
        mixingPosition += ms;
        if (mixingDuration > 0 && mixingPosition >= mixingDuration) mixingReachesEnd();
    }

    /** Driver: the mixing file plays to its end. */
    public void mixingReachesEnd() {
        if (stopAudioMixing() == OK) dispatch(ThunderEventHandler::onAudioMixingEnd);
    }

    // ---- audio effects ----
    public int setEnableReverb(boolean enable) { reverbEnabled = enable; return OK; }
    public boolean isReverbEnabled() { return reverbEnabled; }
    public int setReverbExParameter(Object p) { if (p == null) return fail(ERR_INVALID_ARG, "setReverbExParameter"); reverbParam = p; return OK; }
    public Object getReverbParam() { return reverbParam; }
    public int setEnableEqualizer(boolean enable) { equalizerEnabled = enable; return OK; }
    public boolean isEqualizerEnabled() { return equalizerEnabled; }
    public int setEqGains(int[] gains) { if (gains == null || gains.length == 0) return fail(ERR_INVALID_ARG, "setEqGains"); eqGains = gains.clone(); return OK; }
    public int[] getEqGains() { return eqGains; }
    public int setEnableCompressor(boolean enable) { compressorEnabled = enable; return OK; }
    public boolean isCompressorEnabled() { return compressorEnabled; }
    public int setCompressorParam(Object p) { if (p == null) return fail(ERR_INVALID_ARG, "setCompressorParam"); compressorParam = p; return OK; }
    public Object getCompressorParam() { return compressorParam; }
    public int setEnableLimiter(boolean enable) { limiterEnabled = enable; return OK; }
    public boolean isLimiterEnabled() { return limiterEnabled; }
    public int setLimiterParam(Object p) { if (p == null) return fail(ERR_INVALID_ARG, "setLimiterParam"); limiterParam = p; return OK; }
    public Object getLimiterParam() { return limiterParam; }
    public int setVoiceChanger(int mode) { voiceChanger = mode; return OK; }
    public int getVoiceChanger() { return voiceChanger; }
    public int setSoundEffect(int mode) { soundEffect = mode; return OK; }
    public int getSoundEffect() { return soundEffect; }

    // ---- video effects ----
    public int initVideoEffect(Object config) { videoEffectConfig = config; return OK; }
    public int setVideoEffect(Object effect) { if (videoEffectConfig == null) return fail(ERR_INVALID_STATE, "setVideoEffect"); videoEffect = effect; return OK; }
    public int deInitVideoEffect() { videoEffectConfig = null; videoEffect = null; return OK; }
    public Object getVideoEffectConfig() { return videoEffectConfig; }
    public Object getVideoEffect() { return videoEffect; }

    // ---- raw audio ----
    public int enableCapturePcmDataCallBack(boolean enable, int sampleRate, int channel) {
        if (enable && (sampleRate <= 0 || channel <= 0)) return fail(ERR_INVALID_ARG, "enableCapturePcmDataCallBack");
        capturePcmCallbackEnabled = enable; captureSampleRate = sampleRate; captureChannel = channel; return OK;
    }
    public int enableRenderPcmDataCallBack(boolean enable, int sampleRate, int channel) {
        if (enable && (sampleRate <= 0 || channel <= 0)) return fail(ERR_INVALID_ARG, "enableRenderPcmDataCallBack");
        renderPcmCallbackEnabled = enable; renderSampleRate = sampleRate; renderChannel = channel; return OK;
    }
    public boolean isCapturePcmCallbackEnabled() { return capturePcmCallbackEnabled; }
    public boolean isRenderPcmCallbackEnabled() { return renderPcmCallbackEnabled; }
    public int getCaptureSampleRate() { return captureSampleRate; }
    public int getCaptureChannel() { return captureChannel; }
    public int getRenderSampleRate() { return renderSampleRate; }
    public int getRenderChannel() { return renderChannel; }

    /** Driver: the microphone captured a frame (saved if the saver takes capture). */
    public void pcmCaptured(byte[] pcm) {
        if (saverMode == SAVER_ONLY_CAPTURE || saverMode == SAVER_BOTH) save(pcm);
    }

    /** Driver: a frame was rendered to the speaker (saved if the saver takes render). */
    public void pcmRendered(byte[] pcm) {
        if (saverMode == SAVER_ONLY_RENDER || saverMode == SAVER_BOTH) save(pcm);
    }

    /**
     * The stand-in's "AAC" encoding: header 'A','A','C', channel, sampleRate (4 bytes big endian), then each PCM
     * byte XOR 0x5A. Null for empty input or bad format.
     */
    public byte[] transPcmToAac(byte[] pcm, int sampleRate, int channel) {
        if (pcm == null || pcm.length == 0 || sampleRate <= 0 || channel <= 0) { fail(ERR_INVALID_ARG, "transPcmToAac"); return null; }
        // Unlike a real AAC encoder, this compresses nothing: the output is always pcm.length + 8
        // bytes, so for example 100 PCM bytes give 108.
        ByteBuffer out = ByteBuffer.allocate(8 + pcm.length);
        out.put((byte) 'A').put((byte) 'A').put((byte) 'C').put((byte) channel).putInt(sampleRate);
        for (byte b : pcm) out.put((byte) (b ^ 0x5A));
        return out.array();
    }

    /** Saves PCM frames (pcmCaptured/pcmRendered per saverMode) to fileName; FILE_MODE_APPEND appends. */
    public boolean startAudioSaver(String fileName, int saverMode, int fileMode) {
        if (fileName == null || fileName.isEmpty() || saverMode < SAVER_ONLY_CAPTURE || saverMode > SAVER_BOTH) { fail(ERR_INVALID_ARG, "startAudioSaver"); return false; }
        stopAudioSaver();
        try {
            saverOut = new FileOutputStream(fileName, fileMode == FILE_MODE_APPEND);
        } catch (IOException e) {
            fail(ERR_FILE_NOT_FOUND, "startAudioSaver " + e);
            return false;
        }
        this.saverMode = saverMode;
        return true;
    }

    public boolean stopAudioSaver() {
        OutputStream out = saverOut;
        if (out == null) return false;
        saverOut = null; saverMode = -1;
        try { out.close(); } catch (IOException ignored) { }
        return true;
    }

    private void save(byte[] pcm) {
        try { if (saverOut != null && pcm != null) saverOut.write(pcm); } catch (IOException e) { fail(ERR_INVALID_STATE, "save " + e); }
    }

    // ---- local video ----
    public int setLocalVideoView(View view) { localVideoView = view; return OK; }
    public View getLocalVideoView() { return localVideoView; }
    public int startVideoPreview() {
        if (localVideoView == null) return fail(ERR_INVALID_STATE, "startVideoPreview");
        previewStarted = true;
        post(h -> h.onVideoCaptureStatus(CAPTURE_STARTED));
        return OK;
    }
    public int stopVideoPreview() {
        if (!previewStarted) return ERR_INVALID_STATE;
        previewStarted = false;
        post(h -> h.onVideoCaptureStatus(CAPTURE_STOPPED));
        return OK;
    }
    public boolean isPreviewStarted() { return previewStarted; }
    /** Publishing needs a room and a started preview; the first frame sent is reported after a start. */
    public int stopLocalVideoStream(boolean stop) {
        if (!stop) {
            if (roomName == null) return fail(ERR_NOT_IN_ROOM, "stopLocalVideoStream");
            if (!previewStarted) return fail(ERR_INVALID_STATE, "stopLocalVideoStream");
            if (localVideoStopped) {
                long ts = localVideoStartTs = SystemClock.elapsedRealtime();
                main.post(() -> { if (!localVideoStopped && ts == localVideoStartTs) dispatch(h -> h.onFirstLocalVideoFrameSent((int) (SystemClock.elapsedRealtime() - ts))); });
            }
        }
        localVideoStopped = stop;
        return OK;
    }
    public boolean isLocalVideoStopped() { return localVideoStopped; }
    public int setVideoEncoderConfig(int playType, int codeRate) { videoPlayType = playType; videoCodeRate = codeRate; return OK; }
    public int getVideoPlayType() { return videoPlayType; }
    public int getVideoCodeRate() { return videoCodeRate; }
    public int setVideoQualityLevel(int level) { videoQualityLevel = level; return OK; }
    public int getVideoQualityLevel() { return videoQualityLevel; }
    public int switchFrontCamera(boolean front) { frontCamera = front; return OK; }
    public boolean isFrontCamera() { return frontCamera; }
    public int setLocalVideoMirrorMode(int mode) { mirrorMode = mode; return OK; }
    public int getLocalVideoMirrorMode() { return mirrorMode; }
    /** The room whose CDN the local stream is also pushed to (null: none). */
    public int setPublishCdnRoom(String room) { publishCdnRoom = room; return OK; }
    public String getPublishCdnRoom() { return publishCdnRoom; }

    /** Driver: the encoder reports its stats. */
    public void localVideoStats(int sendBitrate, int frameRate) { dispatch(h -> h.onLocalVideoStats(sendBitrate, frameRate)); }

    // ---- remote video ----
    /** null view = stop rendering uid. */
    public int setRemoteVideoView(String uid, View view) {
        if (uid == null || uid.isEmpty()) return fail(ERR_INVALID_ARG, "setRemoteVideoView");
        if (view == null) remoteViews.remove(uid); else remoteViews.put(uid, view);
        return OK;
    }
    public View getRemoteVideoView(String uid) { return remoteViews.get(uid); }

    // ---- remote-side drivers ----
    public void remoteVideoStart(String uid, int... transIds) {
        dispatch(h -> h.onRemoteVideoStopped(uid, false));
        if (transIds != null && transIds.length > 0) dispatch(h -> h.onRemoteVideoTrans(uid, transIds));
    }
    public void remoteVideoStop(String uid) { dispatch(h -> h.onRemoteVideoStopped(uid, true)); }
    /** Fires onRemoteVideoPlay only if a view is set for uid and remote video is not all stopped. */
    public void remoteFirstFrame(String uid, int width, int height) {
        if (allRemoteVideoStopped || !remoteViews.containsKey(uid)) return;
        dispatch(h -> h.onRemoteVideoPlay(uid, width, height, 0));
    }
    public void remoteVolumes(Map<String, Integer> volumes) { Map<String, Integer> v = new HashMap<>(volumes); dispatch(h -> h.onPlayVolumeIndication(v)); }
    public void remoteMediaExtraInfo(String uid, ByteBuffer data, int len) {
        IThunderMediaExtraInfoCallback cb = extraInfoCallback;
        if (cb != null) cb.onRecvMediaExtraInfo(uid, data, len);
    }
    /** Driver: the server reports an error (e.g. a join refused). */
    public void remoteError(int code) { log(4, "error " + code); dispatch(h -> h.onError(code)); }
}
