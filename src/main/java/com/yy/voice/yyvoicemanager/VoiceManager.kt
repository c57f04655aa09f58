/*
 * Wraps one YYVoiceImpl, built from the Environment's context when the manager is constructed,
 * behind the IKtvLiveServiceExtend interface, and tracks which channel the user is in. Calls fall
 * into two groups. Video, link-mic, mask, effect and callback-registration calls go straight to
 * mYYVoiceImpl whenever it exists. Publishing, mixing, equalizer and other per-room audio calls go
 * through mCurVoiceService, which each join sets and exitChannel clears. Both join methods leave a
 * different current channel before entering a new one, so only one channel is tracked at a time.
 * Multi-video, camera-preview and media-extra-to-Thunder calls are handed to VoiceHandlerThread;
 * when the target is null, void calls do nothing and value calls return fallbacks such as false,
 * 0, -1 or null.
 */
package com.yy.voice.yyvoicemanager

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.featurelog.FeatureLog
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.utils.ResolutionUtils
import com.yy.base.utils.StringUtils
import com.yy.framework.core.Environment
import com.yy.hago.media.MediaEntity
import com.yy.hiidostatis.api.StatisContent
import com.yy.hiyo.voice.base.bean.CompressorParam
import com.yy.hiyo.voice.base.bean.KtvAudioEffect
import com.yy.hiyo.voice.base.bean.LimterParam
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.LiveStreamBean
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.ReverbExParameter
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.bean.WatchCodeRateDefine
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.ICameraPreviewCallback
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService.LowerCodeRateFetcher
import com.yy.hiyo.voice.base.channelvoice.ILocalVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IMultiVideoEventHandler
import com.yy.hiyo.voice.base.channelvoice.IRemoteVideoStatsCallback
import com.yy.hiyo.voice.base.channelvoice.IRtcEnginer
import com.yy.hiyo.voice.base.channelvoice.IThunderPlayerView
import com.yy.hiyo.voice.base.channelvoice.IThunderPreviewView
import com.yy.hiyo.voice.base.channelvoice.IVoiceEngine
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.IVoiceService.OnAudioPlayCallback
import com.yy.hiyo.voice.base.channelvoice.MultiVideoConfig
import com.yy.hiyo.voice.base.channelvoice.OnLagCallback
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.hiyo.voice.base.channelvoice.OnVideoLayoutChangeListener
import com.yy.hiyo.voice.base.channelvoice.OnWatchStateListener
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener
import com.yy.voice.yyvoicemanager.yyvoicesdk.MyThunderEngine
import com.yy.voice.yyvoicemanager.yyvoicesdk.MyThunderPlayerView
import com.yy.voice.yyvoicemanager.yyvoicesdk.MyThunderPreviewView
import com.yy.voice.yyvoicemanager.yyvoicesdk.YYVoiceImpl
import com.yy.yylite.commonbase.hiido.HiidoStatis

import java.util.ArrayList
import java.util.HashMap

/**
 * @Description: 语音SDK实现
 */
class VoiceManager(env: Environment) : IKtvLiveServiceExtend { // 多频道逻辑
    /**
     * Assigned only by init, which keeps an existing instance, and never cleared in this class.
     * Calls aimed directly at it therefore keep working before any join and after exitChannel.
     */
    private var mYYVoiceImpl: YYVoiceImpl? = null
    /**
     * Set to mYYVoiceImpl by each join and cleared by exitChannel. isInRoom() is just a null test
     * on this field, so per-room audio calls made outside a room are dropped or answered with
     * fallbacks.
     */
    private var mCurVoiceService: IVoiceService? = null
    /**
     * Channel id of the last join. isInRoom(channel) matches only when this equals the argument
     * and mCurVoiceService is also set, so this value alone does not mean a room is joined.
     */
    private var mCurChannel: String? = null
    /**
     * Set to true by joinLiveRoom and reset by exitChannel; joinNonMultiRoom leaves it as it is.
     */
    private var mIsInMultiRoom = false
    /**
     * The media-extra-info calls are forwarded on the caller's thread whether or not a channel is
     * joined, unlike the ...ToThunder variants further down, which go through VoiceHandlerThread.
     */
    override fun stopSendMediaExtraInfo(bizCode: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.stopSendMediaExtraInfo(bizCode)
        }
    }

    override fun startSendMediaExtraInfo(data: MediaEntity) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startSendMediaExtraInfo(data)
        }
    }

    override fun registerMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerMediaExtraInfoReceiver(bizCode, listener)
        }
    }

    override fun unRegisterMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unRegisterMediaExtraInfoReceiver(bizCode, listener)
        }
    }

    override fun updateUserSpeaking(newVolumeDate: HashMap<Long, Int>) {}
    override fun changeShowVideo(videoMode: Boolean) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.changeShowVideo(videoMode)
        }
    }

    /**
     * Nothing here checks mCurChannel or mCurVoiceService, so watching another anchor's video only
     * needs the implementation to exist; the container and listener are passed through unchanged.
     */
    override fun watchOtherAnchorVideo(sid: String?, uid: Long?, videoContainer: ViewGroup?, isSelfRoomOwner: Boolean, subscribe: Boolean, oWatchListener: OnWatchStateListener?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.watchOtherAnchorVideo(sid, uid, videoContainer, isSelfRoomOwner, subscribe, oWatchListener)
        }
    }

    override fun unWatchOtherAnchorVideo(otherAnchorSid: String?, otherUid: Long?, isSelfRoomOwner: Boolean) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unWatchOtherAnchorVideo(otherAnchorSid, otherUid, isSelfRoomOwner)
        }
    }

    override fun useMask(mask: MaskInfo?, callback: ICommonCallback<Boolean>?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.useMask(mask, callback)
        }
    }

    override fun userArGift(path: String, callback: ICommonCallback<String>?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.userArGift(path, callback)
        }
    }

    override fun audienceCheckWatchLinkValid(sid: String?, uid: Long?, otherAnchorSid: String?, otherAnchorUid: Long?, callback: ICommonCallback<Boolean>?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.audienceCheckWatchLinkValid(sid, uid, otherAnchorSid, otherAnchorUid, callback)
        }
    }

    override fun bizStopLinkMic() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.bizStopLinkMic()
        }
    }

    override fun setIsVideoMode(isVideoMode: Boolean) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setIsVideoMode(isVideoMode)
        }
    }

    override fun listenLineStreamInfos() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.listenLineStreamInfos()
        }
    }

    /**
     * codeRate is restricted by the WatchCodeRateDefine annotation. Without an implementation the
     * callback is never invoked, so callers get no answer at all.
     */
    override fun changeWatchLiveCodeRate(@WatchCodeRateDefine codeRate: String, callback: OnNoMatchCodeRateCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.changeWatchLiveCodeRate(codeRate, callback)
        }
    }

    override fun registerLiveQualityNotify(notify: OnLiveQualityListener?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerLiveQualityNotify(notify)
        }
    }

    override fun unRegisterLiveQualityNotify(notify: OnLiveQualityListener?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unRegisterLiveQualityNotify(notify)
        }
    }

    override fun deInitVideoEffect() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.deInitVideoEffect()
        }
    }

    /**
     * Cross-room subscriptions go to the implementation rather than mCurVoiceService, so they do
     * not depend on this class's room state and are not undone by exitChannel here.
     */
    override fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.subscribeOtherRoomVoice(otherCid, uids, disSubPrevious)
        }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unsubscribeOtherRoomVoice(otherCid, uids)
        }
    }

    override fun unsubscribeOtherRoomVoice(otherCid: String) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unsubscribeOtherRoomVoice(otherCid)
        }
    }

    override fun unsubscribeAllOtherRoomVoice() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unsubscribeAllOtherRoomVoice()
        }
    }

    override fun initVideoEffectConfig(config: VideoEffectConfig?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.initVideoEffectConfig(config)
        }
    }

    override fun updateVideoEffect(effect: VideoEffect?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.updateVideoEffect(effect)
        }
    }

    /**
     * Creates the implementation once. Later calls, including one with a different context, keep
     * the first instance. The constructor's init block is the first caller.
     */
    override fun init(context: Context) {
        if (mYYVoiceImpl == null) {
            mYYVoiceImpl = YYVoiceImpl(context)
        }
    }

    override fun joinNonMultiRoom(channel: String, mineUid: Long, voiceCallBack: VoiceCallBack) {}

    /**
     * 非多频道逻辑
     *
     * @param channel       频道
     * @param mineUid       用户
     * @param voiceCallBack 回调
     */
    override fun joinNonMultiRoom(channel: String?, mineUid: Long, ktvLiveType: IKtvLiveServiceExtend.VoiceType?,
                                  voiceCallBack: VoiceCallBack?) {
        FeatureLog.i(TAG, "joinNonMultiChannel uid: " + mineUid + ", channel: " + channel + ", ktvLiveType: " + ktvLiveType)
        // If already in the same channel, success is reported at once with 0 as the last callback
        // argument, and the SDK join and usage stat are skipped. ktvLiveType appears only in the
        // log line above, so it plays no part in this match.
        if (isInRoom(channel)) {
            FeatureLog.i(TAG, "Already in channel with same voicetype")
            voiceCallBack?.onJoinChannelSuccess(channel, mineUid, 0)
            return
        }
        // Leaving first keeps a single channel. For example, in "a" and joining "b", this exits
        // "a" before joining "b". With no room (mCurChannel null), exitChannel only logs an error
        // and returns.
        exitChannel(mCurChannel)
        // The service is recorded before the null check. If the implementation is null, isInRoom()
        // stays false even though mCurChannel is still set below.
        mCurVoiceService = mYYVoiceImpl
        if (mCurVoiceService != null) {
            mCurVoiceService!!.joinNonMultiRoom(channel, mineUid, voiceCallBack)
        }
        mCurChannel = channel
        // Recorded on every join that gets past the same-channel check, including one where no
        // service was available to join.
        VoiceStat.statYYVoiceUseTime()
    }

    override fun exitChannel(channel: String?) {
        // The channel must equal the current one. A stale or empty id is logged and ignored, so
        // exiting "a" while in "b" leaves "b" joined. On a match, all three room fields are
        // cleared after the SDK exit.
        FeatureLog.i(TAG, "exitChannel :$channel")
        if (!isInRoom(channel)) {
            FeatureLog.e(TAG, "exitChannel $channel, but not in this room!")
            return
        }
        if (mCurVoiceService != null) {
            mCurVoiceService!!.exitChannel(channel)
        }
        mCurVoiceService = null
        mCurChannel = null
        mIsInMultiRoom = false
    }

    override fun joinLiveRoom(myUid: Long, channel: String, voiceCallBack: VoiceCallBack, token: ByteArray?,
                              sceneId: Long, isVideoMode: Boolean) {
        FeatureLog.i(TAG, "joinLiveRoom uid: " + myUid + ", channel: " + channel)
        // An empty channel returns without calling voiceCallBack. This differs from
        // joinNonMultiRoom's same-channel case, which reports success.
        if (TextUtils.isEmpty(channel)) {
            return
        }
        // The outer check means "in some room" and the inner one means "in this room". The same
        // channel is a no-op with no callback; a different channel is left first, which also
        // resets mIsInMultiRoom before it is set again below.
        if (isInRoom()) {
            if (isInRoom(channel)) {
                FeatureLog.i(TAG, "already in channel $channel")
                return
            }
            FeatureLog.w(TAG, "leave channel $mCurChannel firstly!")
            exitChannel(mCurChannel)
        }
        // Room state is written before the SDK join is requested. A repeated joinLiveRoom with the
        // same channel therefore hits the already-in-channel return even if the first join has not
        // reported back yet.
        mCurVoiceService = mYYVoiceImpl
        mCurChannel = channel
        // This flag marks a room joined through this method; audio mixing is started, paused,
        // resumed, stopped and set in either kind of room.
        mIsInMultiRoom = true
        if (mYYVoiceImpl != null) {
            // The token may be null and is passed through as given, together with sceneId.
            mYYVoiceImpl!!.joinLiveRoom(myUid, channel, voiceCallBack, token, sceneId)
        }
    }

    override fun enablePublishAudio(audioSrc: Int) {
        MLog.info(TAG, "enablePublishAudio audioSrc:$audioSrc, service:$mCurVoiceService")
        // Copying the field into a local keeps the null check and the call on the same reference.
        // Unlike disablePublishAudio, this does not ask the service whether it is in a room.
        val voiceService = mCurVoiceService
        if (voiceService == null) {
            FeatureLog.e(TAG, "call enablePublishAudio but not in room!")
            return
        }
        voiceService.enablePublishAudio(audioSrc)
    }

    override fun disablePublishAudio(audioSrc: Int) {
        val voiceService = mCurVoiceService
        // Stricter than enablePublishAudio: the service must exist and also report its own
        // isInRoom() as true.
        if (voiceService == null || !voiceService.isInRoom()) {
            FeatureLog.e(TAG, "call disablePublishAudio but not in room!")
            return
        }
        voiceService.disablePublishAudio(audioSrc)
    }

    /**
     * Both this and isAudioPublishDisabled return false outside a room, so false from one does not
     * imply true from the other.
     */
    override fun isAudioPublishEnabled(audioSrc: Int): Boolean {
        return if (mCurVoiceService != null) mCurVoiceService!!.isAudioPublishEnabled(audioSrc) else false
    }

    override fun isAudioPublishDisabled(audioSrc: Int): Boolean {
        return if (mCurVoiceService != null) mCurVoiceService!!.isAudioPublishDisabled(audioSrc) else false
    }

    override fun isInRoom(): Boolean {
        return mCurVoiceService != null
    }

    override fun isInRoom(channel: String?): Boolean {
        // A null or empty channel never counts as joined, even when mCurChannel is also null.
        // Example with mCurChannel "a" and a service set: "a" gives true, "b" gives false and ""
        // gives false.
        if (StringUtils.isEmpty(channel)) {
            return false
        }
        return mCurVoiceService != null && channel == mCurChannel
    }

    override fun isInMultiRoom(): Boolean {
        return mIsInMultiRoom
    }

    override fun updateToken(channel: String, token: ByteArray) {
        // The channel is not compared with mCurChannel here; the token goes to whatever service is
        // current.
        if (mCurVoiceService != null) {
            mCurVoiceService!!.updateToken(channel, token)
        }
    }

    /**
     * Mixing starts in both multi and non-multi rooms.
     */
    override fun startAudioMixing(filePath: String?, uri: String?, onAudioPlayCallback: OnAudioPlayCallback?, enablePublish: Boolean) {
        // Only the service null check applies here, with no room-type test, matching the note
        // above.
        if (mCurVoiceService != null) {
            mCurVoiceService!!.startAudioMixing(filePath, uri, onAudioPlayCallback, enablePublish)
        }
    }

    override fun pauseAudioMixing() {
        // Only the inner null check decides. A set service already makes isInRoom() true, and
        // mIsInMultiRoom being true without a service sends nothing. The same holds for resume,
        // stop and adjust below.
        if (isInMultiRoom() || isInRoom()) {
            if (mCurVoiceService != null) {
                mCurVoiceService!!.pauseAudioMixing()
            }
        }
    }

    override fun resumeAudioMixing(enablePublish: Boolean) {
        if (isInMultiRoom() || isInRoom()) {
            if (mCurVoiceService != null) {
                mCurVoiceService!!.resumeAudioMixing(enablePublish)
            }
        }
    }

    override fun stopAudioMixing() {
        if (isInMultiRoom() || isInRoom()) {
            if (mCurVoiceService != null) {
                mCurVoiceService!!.stopAudioMixing()
            }
        }
    }

    override fun adjustAudioMixingVolume(volume: Int) {
        if (isInMultiRoom() || isInRoom()) {
            if (mCurVoiceService != null) {
                mCurVoiceService!!.adjustAudioMixingVolume(volume)
            }
        }
    }

    override fun getCurrentPlayerTimeMS(): Long {
        // Returns 0 outside a room, as getTotalPlayTimeMS does. Callers cannot tell "no room" from
        // a position or length of zero.
        return if (mCurVoiceService != null) mCurVoiceService!!.getCurrentPlayerTimeMS() else 0L
    }

    override fun getTotalPlayTimeMS(): Long {
        return if (mCurVoiceService != null) mCurVoiceService!!.getTotalPlayTimeMS() else 0L
    }

    override fun enableAudioPlaySpectrum(enable: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.enableAudioPlaySpectrum(enable)
        }
    }

    override fun setMicVolume(volume: Int) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setMicVolume(volume)
        }
    }

    override fun muteRemoteAudioStream(uids: List<Long>, muted: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.muteRemoteAudioStream(uids, muted)
        }
    }

    override fun muteRemoteAudioStream(uid: Long?, muted: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.muteRemoteAudioStream(uid, muted)
        }
    }

    override fun muteAllRemoteAudioStreams(muted: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.muteAllRemoteAudioStreams(muted)
        }
    }

    override fun sendUserAppMsgData(msgData: ByteArray?, uid: Long, playerTs: Long): Int {
        // Returns 0 when no room is joined; otherwise the result comes from the service.
        return if (mCurVoiceService != null) mCurVoiceService!!.sendUserAppMsgData(msgData, uid, playerTs) else 0
    }

    override fun publishByMode(mode: Int) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.publishByMode(mode)
        }
    }

    override fun setEnableReverb(enable: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setEnableReverb(enable)
        }
    }

    override fun setReverbExParameter(param: ReverbExParameter): Int {
        // This method, setEqGains, setCompressorParam and setLimiterParam return -1 when no room
        // is joined. The matching setEnable... toggles are dropped silently.
        return if (mCurVoiceService != null) {
            mCurVoiceService!!.setReverbExParameter(param)
        } else -1
    }

    override fun setEnableEqualizer(enabled: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setEnableEqualizer(enabled)
        }
    }

    override fun setEqGains(gains: IntArray?): Int {
        return if (mCurVoiceService != null) {
            mCurVoiceService!!.setEqGains(gains)
        } else -1
    }

    override fun setEnableCompressor(enabled: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setEnableCompressor(enabled)
        }
    }

    override fun setCompressorParam(param: CompressorParam?): Int {
        return if (mCurVoiceService != null) {
            mCurVoiceService!!.setCompressorParam(param)
        } else -1
    }

    override fun setEnableLimiter(enabled: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setEnableLimiter(enabled)
        }
    }

    override fun setLimiterParam(param: LimterParam?): Int {
        return if (mCurVoiceService != null) {
            mCurVoiceService!!.setLimiterParam(param)
        } else -1
    }

    override fun setAudioEffect(effect: KtvAudioEffect) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setAudioEffect(effect)
        }
    }

    override fun enableCapturePcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.enableCapturePcmDataCallBack(enable, sampleRate, channel)
        }
    }

    override fun enableRenderPcmDataCallBack(enable: Boolean, sampleRate: Int, channel: Int) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.enableRenderPcmDataCallBack(enable, sampleRate, channel)
        }
    }

    override fun transformPcm2Acc(pcmData: ByteArray, sampleRate: Int, channel: Int): ByteArray? {
        // Returns null outside a room, because conversion goes through the current service.
        return if (mCurVoiceService != null) mCurVoiceService!!.transformPcm2Acc(pcmData, sampleRate, channel) else null
    }

    override fun enableMediaMode(enable: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.enableMediaMode(enable)
        }
    }

    override fun setSceneId(channelId: String?, sceneId: Long) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.setSceneId(channelId, sceneId)
        }
    }

    override fun enableAIDenoise(enable: Boolean) {
        if (mCurVoiceService != null) {
            mCurVoiceService!!.enableAIDenoise(enable)
        }
    }

    override fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int) {
        MLog.info("Voicemanager", "startLive previewView:$previewView, mo:$mode, code:$codeRate")
        // startLive goes to the implementation, not mCurVoiceService, so it does not require a
        // join. The perf event below is reported even when no implementation exists, carrying
        // screen width, screen height, mode and codeRate in its four int fields.
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startLive(previewView, useFront, mode, codeRate)
        }
        val statContent = StatisContent()
        statContent.put("act", "hagoperf")
        statContent.put("perftype", "live_info")
        statContent.put("ifield", ResolutionUtils.getScreenWidth())
        statContent.put("ifieldtwo", ResolutionUtils.getScreenHeight())
        statContent.put("ifieldthree", mode)
        statContent.put("ifieldfour", codeRate)
        HiidoStatis.reportContent(statContent)
    }

    override fun stopLive() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.stopLive()
        }
    }

    override fun startWatchLive(playView: View, roomOwnerUid: Long, @WatchCodeRateDefine codeRate: String,
                                callback: OnNoMatchCodeRateCallback?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startWatchLive(playView, roomOwnerUid, codeRate, callback)
        }
    }

    override fun stopWatchLive() {}
    /**
     * Forwards channelId and anchorUid unchanged. The no-argument stopWatchLive above does
     * nothing.
     */
    override fun stopWatchLive(channelId: String?, anchorUid: Long) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.stopWatchLive(channelId, anchorUid)
        }
    }

    override fun registerVideoCallback(liveCallback: LiveCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerVideoCallback(liveCallback)
        }
    }

    override fun registerVoiceCallback(voiceCallBack: VoiceCallBack) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerVoiceCallback(voiceCallBack)
        }
    }

    override fun getRtcEngine(): IVoiceEngine? {
        // Returns null without an implementation, while getRtcEngineEx below always returns a
        // non-null wrapper.
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.getRtcEngine() else null
    }

    override fun getRtcEngineEx(): IRtcEnginer {
        // Builds a new MyThunderEngine on every call and may wrap null. Two calls give two
        // different wrapper objects.
        return MyThunderEngine(if (mYYVoiceImpl != null) mYYVoiceImpl!!.getRtcEngine() else null)
    }

    override fun setMirrorMode(mirrodMode: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setMirrorMode(mirrodMode)
        }
    }

    override fun switchFrontCamera(useFront: Boolean) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.switchFrontCamera(useFront)
        }
    }

    override fun registerCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerCameraPreviewCallback(previewCallback)
        }
    }

    override fun unregisterCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unregisterCameraPreviewCallback(previewCallback)
        }
    }

    override fun registerStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerStartCameraPreviewCallback(previewCallback)
        }
    }

    override fun unregisterStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unregisterStartCameraPreviewCallback(previewCallback)
        }
    }

    override fun setVoiceChange(mode: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setVoiceChange(mode)
        }
    }

    override fun setSoundEffect(mode: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setSoundEffect(mode)
        }
    }

    override fun sendRoomNotify(content: String) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.sendRoomNotify(content)
        }
    }

    override fun reusePlay(playView: View, remoteUid: Long) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.reusePlay(playView, remoteUid)
        }
    }

    override fun createPreviewView(context: Context?): IThunderPreviewView {
        // createPreviewView and createPlayerView need neither the implementation nor a room, and
        // each call builds a new view.
        return MyThunderPreviewView(context)
    }

    override fun createPlayerView(context: Context?): IThunderPlayerView {
        return MyThunderPlayerView(context)
    }

    override fun getVideoMirrorOpenValue(): Int {
        // These two mirror values are fixed and do not change with room or engine state.
        return 1
    }

    override fun getVideoMirrorNormalValue(): Int {
        return 2
    }

    override fun transPCM2AAC(pcmIn: ByteArray?, sampleRate: Int, channel: Int): ByteArray {
        return ByteArray(0)
    }

    override fun registerLagCallback(onLagCallback: OnLagCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerLagCallback(onLagCallback)
        }
    }

    override fun unRegisterLagCallback(onLagCallback: OnLagCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unRegisterLagCallback(onLagCallback)
        }
    }

    override fun handleSpanChannelWatch(subscribe: Boolean, virtualRoom: String, channelOwnerUid: Long) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.handleSpanChannelWatch(subscribe, virtualRoom, channelOwnerUid)
        }
    }

    override fun setAnchorLiveQualityLevel(qualityLevel: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setAnchorLiveQualityLevel(qualityLevel)
        }
    }

    override fun isJoinChannelSuccess(): Boolean {
        // Returns false when no implementation exists, regardless of mCurChannel.
        return mYYVoiceImpl != null && mYYVoiceImpl!!.isJoinChannelSuccess()
    }

    override fun prefetchStremInfo(myUid: Long, channelList: List<String>) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.prefetchStremInfo(myUid, channelList)
        }
    }

    override fun setSecneParam(channelId: String, sceneId: Long, roomMode: Int) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setSecneParam(channelId, sceneId, roomMode)
        }
    }

    override fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int): Boolean {
        return if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startAudioSaver(fileName, saverMode, fileMode)
        } else {
            false
        }
    }

    override fun stopAudioSaver(): Boolean {
        return if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.stopAudioSaver()
        } else {
            false
        }
    }

    override fun setMiddlewareInfo(s: String) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setMiddlewareInfo(s)
        }
    }

    override fun startSendMediaExtraInfoToThunder(data: MediaEntity) {
        // The runnable reads mYYVoiceImpl when it runs on the voice thread, not at call time. The
        // same applies to the stop variant below.
        VoiceHandlerThread.executeInVoiceThread(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.startSendMediaExtraInfoToThunder(data)
            }
        })
    }

    override fun stopSendMediaExtraInfoToThunder(bizCode: Int) {
        VoiceHandlerThread.executeInVoiceThread(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.stopSendMediaExtraInfoToThunder(bizCode)
            }
        })
    }

    override fun initMultipleVideoContainer(viewGroup: FrameLayout, bgBitmap: Bitmap?,
                                            eventHandler: IMultiVideoEventHandler?,
                                            micContainer: ViewGroup?, config: MultiVideoConfig) {
        // The multi-video and camera-preview calls are queued with VoiceHandlerThread.post and
        // check the implementation inside the runnable. The container, bitmap, handler and config
        // are passed through as given.
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.initMultipleVideoContainer(viewGroup, bgBitmap, eventHandler, micContainer, config)
            }
        })
    }

    override fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.updateMultipleVideo(livingUsers)
            }
        })
    }

    override fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.registerMultiVideoLayoutChangeListener(listener, notifyWhenAdd)
            }
        })
    }

    override fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.unRegisterMultiVideoLayoutChangeListener(listener)
            }
        })
    }

    override fun startCameraPreview(previewView: View, useFront: Boolean) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.startCameraPreview(previewView, useFront)
            }
        })
    }

    override fun stopCameraPreview() {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.stopCameraPreview()
            }
        })
    }

    override fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.updateMultiMicStatus(micStatus)
            }
        })
    }

    override fun getMultiLiveWatchView(): YYFrameLayout? {
        // Both view getters run on the caller's thread without going through VoiceHandlerThread,
        // unlike the posted calls that set up and update these views.
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.getMultiLiveWatchView() else null
    }

    override fun getMultiVideoMicView(): YYFrameLayout? {
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.getMultiVideoMicView() else null
    }

    override fun updateMultiVideoMini(container: FrameLayout, mini: Boolean) {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.updateMultiVideoMini(container, mini)
            }
        })
    }

    override fun isTestAudienceWatchSource(): Boolean {
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.isTestAudienceWatchSource() else false
    }

    override fun stopMultiVideo() {
        VoiceHandlerThread.post(Runnable {
            if (mYYVoiceImpl != null) {
                mYYVoiceImpl!!.stopMultiVideo()
            }
        })
    }

    override fun showLightEffectView(data: MultiVideoLightItemData) {
        // The light-effect and on-mic user-info calls run directly on the caller's thread, unlike
        // the posted multi-video calls around them.
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.showLightEffectView(data)
        }
    }

    override fun closeLightEffectView() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.closeLightEffectView()
        }
    }

    override fun showUserInfoOnMic() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.showUserInfoOnMic()
        }
    }

    override fun hideUserInfoOnMic() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.hideUserInfoOnMic()
        }
    }

    override fun startLinkVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?) {
        MLog.info("VoiceManager", "startLinkVideo role:$role otherUid:$otherUid")
        // After forwarding, an audience role also starts publishing microphone audio through
        // enablePublishAudio. That needs mCurVoiceService, so outside a room it only logs an
        // error. Other roles leave audio publishing unchanged here, and the three link methods
        // below follow the same pattern.
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startLinkVideo(role, sid, otherUid, audiencePreviewView, oWatchListener)
        }
        if (role == LinkMicRoleEnum.LinkMicAudience) {
            enablePublishAudio(AUDIO_SRC_MIC)
        }
    }

    override fun startLinkAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) {
        MLog.info("VoiceManager", "startLinkAudio role:$role otherUid:$otherUid")
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.startLinkAudio(role, sid, otherUid)
        }
        if (role == LinkMicRoleEnum.LinkMicAudience) {
            enablePublishAudio(AUDIO_SRC_MIC)
        }
    }

    override fun linkSwitchToVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?) {
        MLog.info("VoiceManager", "linkSwitchToVideo role:$role otherUid:$otherUid")
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.linkSwitchToVideo(role, sid, otherUid, audiencePreviewView, oWatchListener)
        }
        if (role == LinkMicRoleEnum.LinkMicAudience) {
            enablePublishAudio(AUDIO_SRC_MIC)
        }
    }

    override fun linkSwitchToAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) {
        MLog.info("VoiceManager", "linkSwitchToAudio role:$role otherUid:$otherUid")
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.linkSwitchToAudio(role, sid, otherUid)
        }
        if (role == LinkMicRoleEnum.LinkMicAudience) {
            enablePublishAudio(AUDIO_SRC_MIC)
        }
    }

    override fun hangupLinkMic(role: LinkMicRoleEnum, sid: String?, otherUid: Long?) {
        MLog.info("VoiceManager", "hangupLinkMic role:$role otherUid:$otherUid")
        if (mYYVoiceImpl != null) {
            // This is the reverse of the link-start methods: an audience role stops microphone
            // publishing. The stop goes through disablePublishAudio, which also requires the
            // service to report being in a room.
            mYYVoiceImpl!!.hangupLinkMic(role, sid, otherUid)
        }
        if (role == LinkMicRoleEnum.LinkMicAudience) {
            disablePublishAudio(AUDIO_SRC_MIC)
        }
    }

    override fun isAudienceWatch(channelId: String): Boolean {
        // The implementation is asked twice, once for the log and once for the result. Without an
        // implementation, the log shows null and the method returns true.
        MLog.info("VoiceManager", "isAudienceWatch :" + (if (mYYVoiceImpl != null) mYYVoiceImpl!!.isAudienceWatch(channelId) else null))
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.isAudienceWatch(channelId) else true
    }

    override fun isSelfLiving(): Boolean {
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.isSelfLiving() else false
    }

    override fun getLowerCodeRateFetcher(): LowerCodeRateFetcher? {
        // The fetcher is held by the implementation. Without one, setLowerCodeRateFetcher drops
        // the value and this getter returns null.
        return if (mYYVoiceImpl != null) mYYVoiceImpl!!.getLowerCodeRateFetcher() else null
    }

    override fun setLowerCodeRateFetcher(fetcher: LowerCodeRateFetcher?) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.setLowerCodeRateFetcher(fetcher)
        }
    }

    override fun registerRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerRemoteVideoCallback(previewCallback)
        }
    }

    override fun unregisterRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unregisterRemoteVideoCallback(previewCallback)
        }
    }

    override fun registerLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.registerLocalVideoCallback(localVideoCallback)
        }
    }

    override fun unregisterLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback) {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.unregisterLocalVideoCallback(localVideoCallback)
        }
    }

    override fun switchBroadcast() {
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.switchBroadcast()
        }
    }

    override fun getStreamInfo(): LiveStreamBean? {
        // Returns null when no implementation exists.
        return if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.getStreamInfo()
        } else null
    }

    override fun checkPushCdn(channelId: String?) {
        // This one-line form and the two below use the same null guard as the block forms above.
        if (mYYVoiceImpl != null) mYYVoiceImpl!!.checkPushCdn(channelId)
    }

    override fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean) {
        if (mYYVoiceImpl != null) mYYVoiceImpl!!.muteAllRemoteAudioAndVideoStreams(cid, mute)
    }

    override fun captureLiveSnapshot(callback: ICommonCallback<Bitmap>?) {
        if (mYYVoiceImpl != null) mYYVoiceImpl!!.captureLiveSnapshot(callback)
    }

    override fun resetThunderEngine() {
        // Only the engine is reset. mCurVoiceService, mCurChannel and mIsInMultiRoom are
        // untouched, so isInRoom() keeps its value.
        if (mYYVoiceImpl != null) {
            mYYVoiceImpl!!.resetThunderEngine()
        }
    }

    companion object {
        /**
         * Tag for the FeatureLog and MLog calls made through TAG. The link-mic and startLive logs
         * pass their own literal tags instead.
         */
        private const val TAG = "FTVoice"
        /**
         * Passed as audioSrc by the link-mic methods when they enable or disable publishing for
         * the audience role.
         */
        private const val AUDIO_SRC_MIC = 1 // 麦克风
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this runs after
     * mYYVoiceImpl is set to null above. Moving it above that declaration would let the null
     * initializer overwrite the instance it creates.
     */
    init {
        init(env.getContext())
    }
}
