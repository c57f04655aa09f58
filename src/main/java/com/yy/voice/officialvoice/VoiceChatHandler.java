/*
 * Runs push-to-talk voice messages for one room: it hosts a lazily built record view, starts,
 * cancels and finishes recordings through the record service, and plays back one voice message at
 * a time. Recording, upload and playback progress arrive as KVO callbacks from the info objects
 * bound to mBinder, which update the view, the lifecycle listener and the shown message's state.
 * Most service calls and the swaps of recordingInfo, playInfo and voiceChatInfo run as tasks on a
 * shared queue executor, so those fields can change between a caller's check and the task's run. A
 * finished recording leads to behavior.sendMsg; the returned send state is kept by local id and
 * resolved when that recording's upload completes, fails or is cancelled.
 */
package com.yy.voice.officialvoice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yy.appbase.AppbaseMsgDef;
import com.yy.appbase.permission.helper.IPermissionListener;
import com.yy.appbase.permission.helper.PermissionHelper;
import com.yy.appbase.service.ServiceManagerProxy;
import com.yy.base.env.RuntimeContext;
import com.yy.base.event.kvo.KvoEventIntent;
import com.yy.base.event.kvo.KvoMethodAnnotation;
import com.yy.base.event.kvo.helper.KvoBinder;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.IQueueTaskExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.StringUtils;
import com.yy.base.utils.ToastUtils;
import com.yy.framework.core.MsgDispatcher;
import com.yy.hiyo.record.base.AudioPlayInfo;
import com.yy.hiyo.record.base.AudioRecordInfo;
import com.yy.hiyo.record.base.AudioUploadInfo;
import com.yy.hiyo.record.base.IRecordService;
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend;
import com.yy.hiyo.voice.base.offlinevoice.IRecordBehavior;
import com.yy.hiyo.voice.base.offlinevoice.IRecordLifecycle;
import com.yy.hiyo.voice.base.offlinevoice.ISendMsgCallback;
import com.yy.hiyo.voice.base.offlinevoice.ISendMsgState;
import com.yy.hiyo.voice.base.offlinevoice.IVoiceChatHandler;
import com.yy.hiyo.voice.base.offlinevoice.VoiceChatInfo;
import com.yy.hiyo.voice.base.offlinevoice.VoicePlayState;
import com.yy.hiyo.voice.base.offlinevoice.VoiceScene;
import com.yy.voice.R;
import com.yy.voice.officialvoice.record.IRecordViewCallback;
import com.yy.voice.officialvoice.record.IVoiceView;
import com.yy.voice.officialvoice.record.RecordView;
import com.yy.voice.officialvoice.record.VoiceChatView;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class VoiceChatHandler implements IVoiceChatHandler, IRecordViewCallback, IVoiceView {
    private static final String TAG = "VoiceChatHandler";
    /**
     * Business tag handed to the record service on every startRecord.
     */
    private static final String BUSINESS = "voicechat";
    /**
     * Pending message sends keyed by recording local id; an entry is added on record COMPLETE when
     * sendMsg returns non-null, and removed when that upload reaches COMPLETE, CANCEL or FAILED.
     */
    private final Map<String, ISendMsgState> sendMsgStateMap = new HashMap<>();

    // 最长录音时长（毫秒）
    public static final int MAX_RECORD_TIME = 60 * 1000;
    /**
     * Optional; every use is null-checked, so it may be set at any time or never.
     */
    private IRecordLifecycle lifecycle;
    private IRecordBehavior behavior;
    private RecordView recordView = null;
    /**
     * The recording in progress; set by the queued start task and cleared on completion, cancel or
     * error of the same instance.
     */
    private AudioRecordInfo recordingInfo = null;
    /**
     * Playback handle for voiceChatInfo; both are cleared together by stopPlay.
     */
    private AudioPlayInfo playInfo = null;
    /**
     * Message currently loaded for playback; its url is compared with clicked messages to choose
     * between toggle and a fresh start.
     */
    private VoiceChatInfo voiceChatInfo = null;

    private String roomId;
    private Context mContext;
    private IQueueTaskExecutor mQueueTaskExecutor = YYTaskExecutor.createAQueueExcuter();
    /**
     * Routes the annotated KVO methods below. Records and uploads are bound under a per-instance
     * key, while playback is bound without a key and cleared by class name.
     */
    private final KvoBinder mBinder = new KvoBinder(this);

    /**
     * behavior must be non-null: getRecordIconRect, canRecord and the record-complete path
     * dereference it.
     */
    public VoiceChatHandler(String roomId, IRecordBehavior behavior){
        MLog.info(TAG, "new VoiceChatHandler roomId: %s", roomId);
        this.roomId = roomId;
        this.behavior = behavior;
    }

    @NotNull
    public View getRecordView(Context context, VoiceScene scene) {
        if (recordView == null){
            this.mContext = context;
            recordView = new RecordView(mContext, scene);
            recordView.setViewCallback(this);
        }
        // Detaching from any old parent lets the caller add the view to a new container without an
        // already-has-parent failure.
        if (recordView.getParent() instanceof ViewGroup){
            ((ViewGroup) recordView.getParent()).removeView(recordView);
        }
        // Posted so it runs after the view is attached; the bar height is the icon rect's height,
        // e.g. top 100 and bottom 148 give 48.
        recordView.post(new Runnable() {
            @Override
            public void run() {
                if (recordView != null){
                    Rect rect = getRecordIconRect();
                    final int rectHeight = rect.bottom - rect.top;
                    recordView.setBarHeight(rectHeight);
                }
            }
        });
        return recordView;
    }

    @Override
    public void destroy() {
        MLog.info(TAG, "destroy roomId: %s", roomId);
        cancelRecord(true);
        stopPlay();
        recordView = null;
    }

    @Override
    public boolean startRecord() {
        cancelRecord(false);
        stopPlay();
        boolean canRecord = false;
        int support = ServiceManagerProxy.getServiceManager().
                getService(IRecordService.class).isRecordSupport();
        MLog.info(TAG, "startRecord support: %d", support);
        // Support code 2 only asks for the audio permission and 3 does nothing; both return false
        // and neither starts recording, even when permission is granted.
        if (support == 2) {
            PermissionHelper.requestRecordAudioPermission((Activity) mContext, new IPermissionListener() {
                @Override
                public void onPermissionGranted(@NonNull String[] permission) {

                }

                @Override
                public void onPermissionDenied(@NonNull String[] permission) {

                }
            });
        } else if (support == 3) {
            //不支持录音
        } else {
            canRecord = true;
            if(lifecycle != null){
                lifecycle.onStart();
            }
            mQueueTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    recordingInfo = ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).startRecord(BUSINESS, roomId, MAX_RECORD_TIME);
                    if (recordingInfo != null) {
                        // Per-instance binding so this recording's time, state and uploadInfo
                        // changes reach the callbacks below.
                        mBinder.singleBindSourceTo(getBindKey(recordingInfo), recordingInfo);
                    } else {
                        if(recordView != null){
                            recordView.resetAll();
                        }
                        MLog.error(TAG, "startRecord recordingInfo is null");
                    }
                }
            }, 0);

        }
        return canRecord;

    }

    @Override
    public void cancelRecord(boolean removeView) {
        if (recordingInfo != null) {
            final AudioRecordInfo info = recordingInfo;
            mQueueTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).cancelRecord(info);
                }
            }, 0);
            clearRecord(removeView);
            unbindRecord(info);
        }
        if (lifecycle != null) {
            lifecycle.onSlideCancel();
        }
    }

    @Override
    public void finishRecord() {
        if (recordingInfo != null) {
            final AudioRecordInfo info = recordingInfo;
            mQueueTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).stopRecord(info, true);
                }
            }, 0);
        }
    }

    @Override
    @NotNull
    public Rect getRecordIconRect() {
        return behavior.getRecordIconRect();
    }

    @Override
    public boolean canRecord() {
        Object result = MsgDispatcher.getInstance().sendMessageSync(AppbaseMsgDef.ChannelMsgDef.IS_PLAYING_MUSIC);
        if (result instanceof Boolean && ((Boolean)result).booleanValue()) {
            ToastUtils.showToast(RuntimeContext.sApplicationContext, R.string.tips_playing_music_can_not_record, 0);
            return false;
        }
        return behavior.onTouchDown() && !isOpenMic();
    }

    @Override
    public boolean isOpenMic() {
        return ServiceManagerProxy.getServiceManager().
                getService(IKtvLiveServiceExtend.class).isAudioPublishEnabled(1);
    }


    @Override
    public void onClickVoice(@NotNull VoiceChatInfo info) {
        // 开麦时不能播放
        if (isOpenMic()) {
            ToastUtils.showToast(RuntimeContext.sApplicationContext, R.string.short_tips_can_not_play, 0);
            return;
        }
        String url = info.getUrl();
        if (voiceChatInfo != null && TextUtils.equals(voiceChatInfo.getUrl(), url)) {
            // Adopts the newly passed object for the same url so later state and progress updates
            // reach the instance the caller holds.
            if (voiceChatInfo != info) {
                voiceChatInfo = info;
            }
            if (playInfo != null && (playInfo.getState() == AudioPlayInfo.State.START || playInfo.getState() == AudioPlayInfo.State.RESUME)) {
                pausePlay(info);
                return;
            } else if (playInfo != null && playInfo.getState() == AudioPlayInfo.State.PAUSE) {
                resumePlay(info);
                return;
            }
        }
        startPlay(info);
    }

    @Override
    @Nullable
    public VoiceChatInfo getCurrentPlayInfo() {
        return voiceChatInfo;
    }

    private void startPlay(VoiceChatInfo info) {
        // A different url stops the old playback first; its stop task is queued before the start
        // task below. The same url is started again without a stop.
        VoiceChatInfo playingInfo = voiceChatInfo;
        String url = info.getUrl();
        if (playingInfo != null && !TextUtils.equals(playingInfo.getUrl(), url)) {
            stopPlay();
        }

        // An empty url plays nothing and leaves the current state untouched.
        if (!TextUtils.isEmpty(url)) {
            mQueueTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    voiceChatInfo = info;
                    voiceChatInfo.setValue("state", VoicePlayState.LOADING);
                    playInfo = ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).playRecord(url);
                    // Set before binding so progress notifications use this interval.
                    playInfo.progressInterval = 50;
                    mBinder.singleBindSourceTo(playInfo);
                }
            }, 0);

            if (lifecycle != null) {
                // Posted straight away, before the queued start runs, so onStart does not wait for
                // playback to actually begin.
                YYTaskExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        lifecycle.onStart();
                    }
                });
            }
        }
    }

    private void pausePlay(@NotNull VoiceChatInfo info) {
        // Rechecks on the executor that the current message still has this url, since a stop or
        // another start queued earlier may have replaced it. PAUSE is set right after the service
        // call rather than on its callback.
        mQueueTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AudioPlayInfo currentPlayInfo = playInfo;
                VoiceChatInfo currentVoiceChatInfo = voiceChatInfo;

                if (currentPlayInfo != null && currentVoiceChatInfo != null && TextUtils.equals(currentVoiceChatInfo.getUrl(), info.getUrl())) {
                    ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).pausePlayRecord(currentPlayInfo);
                    currentVoiceChatInfo.setValue("state", VoicePlayState.PAUSE);

                    if (lifecycle != null) {
                        YYTaskExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                lifecycle.onPause();
                            }
                        });
                    }
                }
            }
        }, 0);
    }

    private void resumePlay(@NotNull VoiceChatInfo info) {
        // Mirrors pausePlay, but resumes and marks the message PLAYING; onAudioPlayStateChanged
        // does not map RESUME.
        mQueueTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AudioPlayInfo currentPlayInfo = playInfo;
                VoiceChatInfo currentVoiceChatInfo = voiceChatInfo;

                if (currentPlayInfo != null && currentVoiceChatInfo != null && TextUtils.equals(currentVoiceChatInfo.getUrl(), info.getUrl())) {
                    ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).resumePlayRecord(currentPlayInfo);
                    currentVoiceChatInfo.setValue("state", VoicePlayState.PLAYING);

                    if (lifecycle != null) {
                        YYTaskExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                lifecycle.onStart();
                            }
                        });
                    }
                }
            }
        }, 0);
    }

    /**
     * kvo 录音时时长回调
     */
    @KvoMethodAnnotation(sourceClass = AudioRecordInfo.class,
            name = "time", thread = 1)
    void onRecordTimeChange(KvoEventIntent event) {
        if (recordView != null) {
            AudioRecordInfo recordInfo = event.source();
            // Record time is in milliseconds and integer division gives whole seconds, e.g. 59999
            // shows 59.
            recordView.updateTime(recordInfo.getTime() / 1000);
        }
    }

    /**
     * kvo 录音时状态回调
     */
    @KvoMethodAnnotation(sourceClass = AudioRecordInfo.class,
            name = "state", thread = 1)
    void onAudioRecordStateChanged(KvoEventIntent event) {
        AudioRecordInfo.State newState = event.newValue();
        // On COMPLETE the recording stays bound so its uploadInfo and UPLOAD_SUCCESS or
        // UPLOAD_FAILED still arrive here and unbind it then. ERROR unbinds at once.
        AudioRecordInfo info = event.source();
        MLog.info(TAG, "onAudioRecordStateChanged info: %d, oldState: %s, newState: %s",
                info.hashCode(), event.oldValue(), newState);
        if (newState == AudioRecordInfo.State.COMPLETE) {
            if (lifecycle != null) {
                lifecycle.onRecordSuccess(info.getTotalTime());
            }
            // Resets the record view only if the completed info is the one currently recording. A
            // late COMPLETE for an older recording must not wipe a newer one in progress. The
            // completed one is no longer recording, so a later cancel leaves its upload alone.
            clearRecord(info == recordingInfo);
            if (info == recordingInfo) {
                recordingInfo = null;
            }
            // The send gets the local id and total time. The returned state is prepared and stored
            // so the upload callbacks can finish it with the uploaded url or fail it.
            final ISendMsgState sendMsgState = behavior.sendMsg(info.getLocalId(), info.getTotalTime(), new ISendMsgCallback() {
                @Override
                public void onSuccess() {
                    MLog.info(TAG, "send msg success");
                    if (lifecycle != null) {
                        lifecycle.onSuccess(info.getTotalTime());
                    }
                }

                @Override
                public void onFail() {
                    MLog.error(TAG, "send msg fail");
                }
            });
            if (sendMsgState != null) {
                sendMsgState.prepare();
                sendMsgStateMap.put(info.getLocalId(), sendMsgState);
            }
        } else if (newState == AudioRecordInfo.State.ERROR) {
            clearRecord(info == recordingInfo);
            unbindRecord(info);
        } else if (newState == AudioRecordInfo.State.UPLOAD_SUCCESS) {
            unbindRecord(info);
        } else if (newState == AudioRecordInfo.State.UPLOAD_FAILED) {
            unbindRecord(info);
        }
    }

    /**
     * kvo 上传状态回调
     */
    @KvoMethodAnnotation(name = "state", sourceClass = AudioUploadInfo.class, thread = 2)
    public void onAudioUploadStateChanged(KvoEventIntent event) {
        // Sticky notifications are skipped, so only non-sticky changes resolve a pending send.
        if (event.isStickyNotify()) {
            return;
        }
        AudioUploadInfo info = event.source();
        AudioUploadInfo.State state = event.newValue();
        MLog.info(TAG, "onAudioUploadStateChanged info: %d, oldState: %s, newState: %s",
                info.hashCode(), event.oldValue(), state);
        if (state == AudioUploadInfo.State.CANCEL || state == AudioUploadInfo.State.FAILED) {
            // Removing the entry resolves each send state at most once; when sendMsg returned null
            // there is nothing to fail and only the binding is cleared.
            ISendMsgState sendMsgState = sendMsgStateMap.remove(info.getLocalId());
            if (sendMsgState != null) {
                sendMsgState.fail();
            }
            mBinder.clearKvoConnection(getBindKey(info));
        }
        else if (state == AudioUploadInfo.State.COMPLETE) {
            ISendMsgState sendMsgState = sendMsgStateMap.remove(info.getLocalId());
            if (sendMsgState != null) {
                sendMsgState.finish(info.getUrl());
            }
            mBinder.clearKvoConnection(getBindKey(info));
        }
    }

    /**
     * kvo 上传对象回调
     */
    @KvoMethodAnnotation(
            sourceClass = AudioRecordInfo.class,
            name = "uploadInfo", thread = 2)
    public void onAudioRecordUpload(KvoEventIntent event) {
        // Only a fresh, non-null upload object is bound, by instance, so its state changes reach
        // onAudioUploadStateChanged.
        if (event.isStickyNotify()) {
            return;
        }
        AudioUploadInfo info = event.newValue();
        if (info != null) {
            addUpload(info.getLocalId(), info);
        }
    }

    @KvoMethodAnnotation(name = "state",
            sourceClass = AudioPlayInfo.class,
            thread = 1)
    public void onAudioPlayStateChanged(KvoEventIntent event) {
        // Maps playback states onto the shown message. ERROR, COMPLETE and DOWNLOAD_FAILED also
        // call stopPlay, whose queued task then sets STOP on that message when its url matches the
        // play info's record url.
        AudioPlayInfo.State newState = event.newValue();
        MLog.info(TAG, "onAudioPlayStateChanged oldState: %s, newState: %s",
                event.oldValue(), newState);
        AudioPlayInfo info = event.source();
        if (newState == AudioPlayInfo.State.ERROR) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("state", VoicePlayState.ERROR);
            }
            stopPlay();
        } else if (newState == AudioPlayInfo.State.START) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("state", VoicePlayState.PLAYING);
            }
        } else if (newState == AudioPlayInfo.State.PAUSE) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("state", VoicePlayState.PAUSE);
            }
        } else if (newState == AudioPlayInfo.State.COMPLETE) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("state", VoicePlayState.COMPLETE);
            }
            stopPlay();
        } else if (newState == AudioPlayInfo.State.DOWNLOAD_FAILED) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("state", VoicePlayState.ERROR);
            }
            stopPlay();
        }
    }

    @KvoMethodAnnotation(name = "time",
            sourceClass = AudioPlayInfo.class,
            thread = 1)
    public void onAudioPlayProgress(KvoEventIntent event) {
        AudioPlayInfo info = event.source();
        // Progress is pushed only while playing, in the play info's own time units.
        AudioPlayInfo.State state = info.getState();
        if (state == AudioPlayInfo.State.START || state == AudioPlayInfo.State.RESUME) {
            if (voiceChatInfo != null) {
                voiceChatInfo.setValue("progress", info.getTime());
            }
        }
    }


    @NotNull
    public View createVoiceView(Context context, boolean isMe) {
        return new VoiceChatView(context, isMe, this);
    }

    /**
     * 设置讲话的周期回调
     */
    public void setLifecycle(@NotNull IRecordLifecycle lifecycle) {
        // Replaces any previous listener; no events are replayed to it.
        this.lifecycle = lifecycle;
    }

    /**
     * 是否允许录音,只对录音按钮的状态和显示隐藏生效，其他都不生效
     * 如需控制播放和显示录音按钮，需要自己再控制
     *
     * @param isShow       是否要显示录音按钮
     * @param isEnable     录音是否可用
     * @param disableTips  禁用时点击录音按钮时的提示
     */
    public void allowRecord(boolean isShow, boolean isEnable, @NotNull String disableTips) {
        // No-op until getRecordView has built the view, so settings made earlier are lost.
        if (recordView == null) {
            return;
        }
        recordView.setEnable(isEnable, disableTips);
        if (isShow) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    public void onDeleteMsg(@NotNull String audioUrl) {
        // Only the message being played is stopped; deleting any other url changes nothing.
        if (voiceChatInfo != null && StringUtils.equal(voiceChatInfo.getUrl(), audioUrl)) {
            stopPlay();
        }
    }

    private void stopPlay() {
        // Both fields are cleared on the executor, so a pause or resume task queued after it finds
        // nothing to act on. The service stop, unbinding and STOP state happen only when the
        // message url matches the play info's record url; otherwise the fields are simply dropped.
        mQueueTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                VoiceChatInfo stoppedVoiceChatInfo = voiceChatInfo;
                voiceChatInfo = null;

                AudioPlayInfo stoppedPlayInfo = playInfo;
                playInfo = null;

                if (stoppedVoiceChatInfo != null && stoppedPlayInfo != null && TextUtils.equals(stoppedVoiceChatInfo.getUrl(), stoppedPlayInfo.getRecordUrl())) {
                    ServiceManagerProxy.getServiceManager().
                            getService(IRecordService.class).stopPlayRecord(stoppedPlayInfo);
                    mBinder.clearKvoConnection(AudioPlayInfo.class.getName());
                    stoppedVoiceChatInfo.setValue("state", VoicePlayState.STOP);
                }
            }
        }, 0);
    }


    private void clearRecord(boolean removeView) {
        // onFinish always fires; the view is reset only on request, letting a late COMPLETE for an
        // older recording leave a newer one's view intact.
        if (lifecycle != null) {
            lifecycle.onFinish();
        }
        if (removeView && recordView != null) {
            recordView.resetAll();
        }
    }

    private void addUpload(String localId, AudioUploadInfo uploadInfo) {
        // An empty local id is skipped, as pending sends are matched by that id.
        if (TextUtils.isEmpty(localId) || uploadInfo == null) {
            return;
        }
        mBinder.singleBindSourceTo(getBindKey(uploadInfo), uploadInfo);
    }

    /**
     * The field is cleared only when it holds this same instance, so unbinding an older recording
     * leaves a newer one in place.
     */
    private void unbindRecord(AudioRecordInfo recordInfo) {
        MLog.info(TAG, "unbindRecord info: %s, recordingInfo: %s", recordInfo, recordingInfo);
        if (recordInfo != null) {
            mBinder.clearKvoConnection(getBindKey(recordInfo));
            if(recordingInfo == recordInfo){
                recordingInfo = null;
            }
        }
    }

    private String getBindKey(Object kvoSource) {
        // Class name plus hashCode, e.g. an AudioRecordInfo with hash 12345 gives its full class
        // name followed by 12345. Binding and clearing only match while the object's hashCode
        // stays the same in between.
        String key = kvoSource.getClass().getName() + kvoSource.hashCode();
        MLog.debug(TAG, "getBindKey key: %s", key);
        return key;
    }
}
