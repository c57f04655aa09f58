/*
 * Declares, with no bodies, what a channel's voice and live-video service offers on top of the
 * inherited audio session. Most results come back through listener interfaces or ICommonCallback
 * arguments, not return values. Each listener kind has a register call and an unregister call, and
 * unregistering takes the same object. Bean types carry the data: masks, mic seats, mic states,
 * link-mic roles and the watched stream. A LowerCodeRateFetcher is stored and read back through a
 * setter and getter pair.
 */
package com.yy.hiyo.voice.base.channelvoice

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.yy.appbase.callback.ICommonCallback
import com.yy.appbase.live.LiveCallback
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.LinkMicRoleEnum
import com.yy.hiyo.voice.base.bean.LiveStreamBean
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.hiyo.voice.base.bean.MicInfo
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.VideoEffect
import com.yy.hiyo.voice.base.bean.VideoEffectConfig
import com.yy.hiyo.voice.base.bean.WatchCodeRateDefine
import com.yy.hiyo.voice.base.bean.event.OnNoMatchCodeRateCallback
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvVideoService.LowerCodeRateFetcher
import com.yy.hiyo.voice.base.roomvoice.OnLiveQualityListener

/**
 * The voice and live-video service of a channel, as the app sees it (registered under this class in
 * the service manager). The audio session members come from [IVoiceService]; this adds live rooms,
 * video live and watching, multi video, link mic, masks and media extra info.
 */
interface IKtvLiveServiceExtend : IVoiceService {
    /** Kind of voice session asked for by the caller (only logged). */
    enum class VoiceType { NORMAL, MULTI }

    /**
     * Senders and receivers of media extra info are keyed by an Int business code, so sending
     * takes a MediaEntity while stopping takes only the code.
     */
    fun stopSendMediaExtraInfo(bizCode: Int)
    fun startSendMediaExtraInfo(data: MediaEntity)
    /**
     * Each receiver is bound to one business code, and removing it takes both that code and the
     * same listener.
     */
    fun registerMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener)
    fun unRegisterMediaExtraInfoReceiver(bizCode: Int, listener: OnRecvMediaExtraInfoListener)
    fun updateUserSpeaking(newVolumeDate: HashMap<Long, Int>)
    fun changeShowVideo(videoMode: Boolean)
    /**
     * The listener reports onWatchStart and onWatchStop with a uid; the matching unwatch call
     * takes only the ids and the owner flag, with no view or listener.
     */
    fun watchOtherAnchorVideo(sid: String?, uid: Long?, videoContainer: ViewGroup?, isSelfRoomOwner: Boolean, subscribe: Boolean, oWatchListener: OnWatchStateListener?)
    fun unWatchOtherAnchorVideo(otherAnchorSid: String?, otherUid: Long?, isSelfRoomOwner: Boolean)
    /**
     * The Boolean result arrives through the callback; both the mask and the callback may be null.
     */
    fun useMask(mask: MaskInfo?, callback: ICommonCallback<Boolean>?)
    fun userArGift(path: String, callback: ICommonCallback<String>?)
    /**
     * All four ids may be null, and the answer arrives as a Boolean through the callback.
     */
    fun audienceCheckWatchLinkValid(sid: String?, uid: Long?, otherAnchorSid: String?, otherAnchorUid: Long?, callback: ICommonCallback<Boolean>?)
    fun bizStopLinkMic()
    fun setIsVideoMode(isVideoMode: Boolean)
    fun listenLineStreamInfos()
    /**
     * Here the callback is required, while startWatchLive accepts a null one.
     */
    fun changeWatchLiveCodeRate(@WatchCodeRateDefine codeRate: String, callback: OnNoMatchCodeRateCallback)
    fun registerLiveQualityNotify(notify: OnLiveQualityListener?)
    fun unRegisterLiveQualityNotify(notify: OnLiveQualityListener?)
    fun deInitVideoEffect()
    /**
     * Voice from other rooms is dropped at three levels: chosen uids of one room, a whole room, or
     * every room.
     */
    fun subscribeOtherRoomVoice(otherCid: String, uids: List<Long>, disSubPrevious: Boolean)
    fun unsubscribeOtherRoomVoice(otherCid: String, uids: List<Long>)
    fun unsubscribeOtherRoomVoice(otherCid: String)
    fun unsubscribeAllOtherRoomVoice()
    fun initVideoEffectConfig(config: VideoEffectConfig?)
    fun updateVideoEffect(effect: VideoEffect?)
    fun init(context: Context)
    /**
     * Overloads the inherited three-argument joinNonMultiRoom by adding a VoiceType, and every
     * reference parameter here may be null.
     */
    fun joinNonMultiRoom(channel: String?, mineUid: Long, ktvLiveType: VoiceType?, voiceCallBack: VoiceCallBack?)
    /**
     * Unlike joinNonMultiRoom, the channel and callback are non-null here, and a join token and
     * scene id go with the call.
     */
    fun joinLiveRoom(myUid: Long, channel: String, voiceCallBack: VoiceCallBack, token: ByteArray?, sceneId: Long, isVideoMode: Boolean)
    /**
     * Overloads the inherited isInRoom(), which names no channel.
     */
    fun isInRoom(channel: String?): Boolean
    fun isInMultiRoom(): Boolean
    /**
     * Publishing takes an Int code rate, whereas watching names its code rate as a String.
     */
    fun startLive(previewView: View, useFront: Boolean, mode: Int, codeRate: Int)
    fun stopLive()
    fun startWatchLive(playView: View, roomOwnerUid: Long, @WatchCodeRateDefine codeRate: String, callback: OnNoMatchCodeRateCallback?)
    fun stopWatchLive()
    /**
     * This form names the channel and anchor to stop, while the overload above takes no arguments.
     */
    fun stopWatchLive(channelId: String?, anchorUid: Long)
    fun registerVideoCallback(liveCallback: LiveCallback)
    fun registerVoiceCallback(voiceCallBack: VoiceCallBack)
    /**
     * getRtcEngine may return null, but getRtcEngineEx declares a non-null wrapper.
     */
    fun getRtcEngine(): IVoiceEngine?
    fun getRtcEngineEx(): IRtcEnginer
    fun setMirrorMode(mirrodMode: Int)
    fun switchFrontCamera(useFront: Boolean)
    /**
     * Preview callbacks and start-preview callbacks are kept as two separate registrations, each
     * with its own unregister call.
     */
    fun registerCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun unregisterCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun registerStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun unregisterStartCameraPreviewCallback(previewCallback: ICameraPreviewCallback)
    fun setVoiceChange(mode: Int)
    fun setSoundEffect(mode: Int)
    fun sendRoomNotify(content: String)
    fun reusePlay(playView: View, remoteUid: Long)
    /**
     * Returns marker types, while startLive, reusePlay and startWatchLive take a plain View.
     */
    fun createPreviewView(context: Context?): IThunderPreviewView
    fun createPlayerView(context: Context?): IThunderPlayerView
    fun getVideoMirrorOpenValue(): Int
    fun getVideoMirrorNormalValue(): Int
    /**
     * Declared to return a non-null ByteArray even when the input is null; this sits beside the
     * inherited transformPcm2Acc.
     */
    fun transPCM2AAC(pcmIn: ByteArray?, sampleRate: Int, channel: Int): ByteArray
    fun registerLagCallback(onLagCallback: OnLagCallback)
    fun unRegisterLagCallback(onLagCallback: OnLagCallback)
    fun handleSpanChannelWatch(subscribe: Boolean, virtualRoom: String, channelOwnerUid: Long)
    fun setAnchorLiveQualityLevel(qualityLevel: Int)
    fun isJoinChannelSuccess(): Boolean
    fun prefetchStremInfo(myUid: Long, channelList: List<String>)
    fun setSecneParam(channelId: String, sceneId: Long, roomMode: Int)
    /**
     * Both calls report success as a Boolean.
     */
    fun startAudioSaver(fileName: String, saverMode: Int, fileMode: Int): Boolean
    fun stopAudioSaver(): Boolean
    fun setMiddlewareInfo(s: String)
    /**
     * These mirror startSendMediaExtraInfo and stopSendMediaExtraInfo in shape: a MediaEntity to
     * start, a business code to stop.
     */
    fun startSendMediaExtraInfoToThunder(data: MediaEntity)
    fun stopSendMediaExtraInfoToThunder(bizCode: Int)
    /**
     * Only the container and config are required; the background bitmap, event handler and mic
     * container may be null.
     */
    fun initMultipleVideoContainer(viewGroup: FrameLayout, bgBitmap: Bitmap?, eventHandler: IMultiVideoEventHandler?, micContainer: ViewGroup?, config: MultiVideoConfig)
    fun updateMultipleVideo(livingUsers: ArrayList<MicInfo>)
    fun registerMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener, notifyWhenAdd: Boolean)
    fun unRegisterMultiVideoLayoutChangeListener(listener: OnVideoLayoutChangeListener)
    fun startCameraPreview(previewView: View, useFront: Boolean)
    fun stopCameraPreview()
    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>)
    fun getMultiLiveWatchView(): YYFrameLayout?
    fun getMultiVideoMicView(): YYFrameLayout?
    fun updateMultiVideoMini(container: FrameLayout, mini: Boolean)
    fun isTestAudienceWatchSource(): Boolean
    fun stopMultiVideo()
    fun showLightEffectView(data: MultiVideoLightItemData)
    fun closeLightEffectView()
    fun showUserInfoOnMic()
    fun hideUserInfoOnMic()
    /**
     * Each link-mic call takes the caller's role and a nullable sid and uid. The video forms also
     * take the audience preview view and an optional watch listener.
     */
    fun startLinkVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?)
    fun startLinkAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?)
    fun linkSwitchToVideo(role: LinkMicRoleEnum, sid: String?, otherUid: Long?, audiencePreviewView: View, oWatchListener: OnWatchStateListener?)
    fun linkSwitchToAudio(role: LinkMicRoleEnum, sid: String?, otherUid: Long?)
    fun hangupLinkMic(role: LinkMicRoleEnum, sid: String?, otherUid: Long?)
    fun isAudienceWatch(channelId: String): Boolean
    fun isSelfLiving(): Boolean
    /**
     * The fetcher returns null when no lower code rate exists.
     */
    fun getLowerCodeRateFetcher(): LowerCodeRateFetcher?
    fun setLowerCodeRateFetcher(fetcher: LowerCodeRateFetcher?)
    fun registerRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback)
    fun unregisterRemoteVideoCallback(previewCallback: IRemoteVideoStatsCallback)
    fun registerLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback)
    fun unregisterLocalVideoCallback(localVideoCallback: ILocalVideoStatsCallback)
    fun switchBroadcast()
    fun getStreamInfo(): LiveStreamBean?
    fun checkPushCdn(channelId: String?)
    /**
     * Mutes audio and video for one channel id, while the inherited muteAllRemoteAudioStreams
     * takes no channel and covers audio only.
     */
    fun muteAllRemoteAudioAndVideoStreams(cid: String, mute: Boolean)
    /**
     * The snapshot Bitmap arrives through the callback, which may be null.
     */
    fun captureLiveSnapshot(callback: ICommonCallback<Bitmap>?)
    fun resetThunderEngine()
}
