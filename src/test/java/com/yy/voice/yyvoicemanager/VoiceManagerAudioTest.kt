/*
 * Checks VoiceManager against the ThunderEngine returned by getRtcEngine().getNativeEngine(),
 * whose fields record room, token, scene, audio state, mixing, effects, PCM and sent messages,
 * together with HiidoStatis reports. app() builds a fresh manager and can join a normal or live
 * room as uid 42, waiting until the join succeeds. Much of the work is posted to
 * VoiceHandlerThread or timers, so tests use await, idleFor or latches on that thread before
 * asserting.
 */
package com.yy.voice.yyvoicemanager

import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEngine.*
import com.yy.hago.media.MediaEntity
import com.yy.hiyo.voice.base.bean.*
import com.yy.hiyo.voice.base.bean.event.VoiceCallBack
import com.yy.hiyo.voice.base.channelvoice.IKtvLiveServiceExtend.VoiceType
import com.yy.hiyo.voice.base.channelvoice.IVoiceService
import com.yy.hiyo.voice.base.channelvoice.OnRecvMediaExtraInfoListener
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.await
import com.yy.voice.TestSupport.idleFor
import com.yy.voice.mediav1impl.room.MediaRoom
import com.yy.voice.mediav1impl.room.ThunderhLogCallback
import com.yy.voice.mediav1impl.watcher.strategy.LunMicRadioWatcherStrategy
import com.yy.yylite.commonbase.hiido.HiidoStatis
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VoiceManagerAudioTest {
    private lateinit var voice: VoiceManager
    /**
     * Re-read on every use because resetThunderEngine swaps the native engine; a cached value
     * would keep pointing at the old one.
     */
    private val engine get() = voice.getRtcEngine()!!.getNativeEngine() as ThunderEngine
    private val joins = mutableListOf<String?>()
    /**
     * Records the channel of every join success reported to the callback passed to a join call.
     */
    private val cb = object : VoiceCallBack {
        override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) { joins += channel }
    }

    private fun app(room: String? = null, live: Boolean = false) {
        voice = TestSupport.app().first
        if (room == null) return
        if (live) voice.joinLiveRoom(42L, room, cb, null, 0L, false) else voice.joinNonMultiRoom(room, 42L, VoiceType.NORMAL, cb)
        await { voice.isJoinChannelSuccess() }
    }

    /**
     * Selects reports of one perftype, and of one sfield when given.
     */
    private fun perf(type: String, sfield: String? = null) =
        HiidoStatis.reports.filter { it.get("perftype") == type && (sfield == null || it.get("sfield") == sfield) }

    @Test
    fun roomsJoinLeaveResetAndReport() {
        app("room-a")
        val heard = mutableListOf<String?>()
        // Registered after the first join, so heard collects only later joins.
        voice.registerVoiceCallback(object : VoiceCallBack {
            override fun onJoinChannelSuccess(channel: String?, uid: Long, elapsed: Int) { heard += channel }
        })
        assertEquals("room-a", engine.roomName)
        assertTrue(voice.isInRoom() && voice.isInRoom("room-a") && !voice.isInRoom("live-b") && !voice.isInMultiRoom())
        voice.joinLiveRoom(7L, "live-b", cb, "tok".toByteArray(), 5L, true)
        await { joins.size == 2 }
        assertEquals(listOf("room-a", "live-b"), joins)
        assertEquals(listOf("live-b"), heard)
        // The live join replaces room-a; the engine holds the uid as the string "7" and scene 5.
        assertEquals(listOf("live-b", "7", 5L), listOf(engine.roomName, engine.uid, engine.sceneId))
        assertTrue(voice.isInMultiRoom() && voice.isInRoom("live-b") && !voice.isInRoom("room-a") && voice.isJoinChannelSuccess())
        assertEquals(listOf("room-a", "live-b"), perf("yy_voice_stat", "joinroom").map { it.get("ifieldtwo") })
        voice.updateToken("live-b", "t2".toByteArray())
        // Only the token for the current room reaches the engine, so "bad" for room-a is dropped
        // and "t2" stays.
        voice.updateToken("room-a", "bad".toByteArray())
        voice.setSceneId("live-b", 11L)
        assertEquals(listOf("t2", 11L), listOf(String(engine.token), engine.sceneId))
        voice.setSecneParam("live-b", 12L, 3)
        assertEquals(listOf<Any>(12L, 3), listOf(engine.sceneId, engine.roomMode))
        voice.exitChannel("live-b")
        assertNull(engine.roomName)
        assertFalse(voice.isInRoom() || voice.isInMultiRoom() || voice.isJoinChannelSuccess())
        val old = engine
        // Resetting outside a room gives a new engine with ThunderhLogCallback, and the next join
        // lands there while the old engine stays without a room.
        voice.resetThunderEngine()
        assertNotSame(old, engine)
        assertTrue(engine.logCallback is ThunderhLogCallback)
        voice.joinNonMultiRoom("room-c", 42L, VoiceType.NORMAL, cb)
        await { joins.size == 3 }
        assertEquals(listOf("room-c", null), listOf(engine.roomName, old.roomName))
        assertEquals(listOf("live-b", "room-c"), heard)
    }

    @Test
    fun resetInsideARoomRejoinsOnTheNewEngineAndLeavesTheOldOne() {
        // Resetting inside room-r rejoins it on the new engine as uid 42 with publish id 1 still
        // enabled, and the old engine leaves the room with local audio and video stopped.
        app("room-r")
        voice.enablePublishAudio(1)
        val old = engine
        voice.resetThunderEngine()
        await { voice.isJoinChannelSuccess() }
        assertTrue(voice.isInRoom("room-r") && voice.isAudioPublishEnabled(1))
        assertEquals(listOf("room-r", "42", null, true, true), listOf(engine.roomName, engine.uid, old.roomName, old.isLocalAudioStopped, old.isLocalVideoStopped))
        assertEquals(OK, voice.sendUserAppMsgData("a".toByteArray(), 42L, 0L))
        voice.exitChannel("room-r")
        assertEquals(listOf(null, true), listOf(engine.roomName, engine.isLocalAudioStopped))
        voice.joinLiveRoom(7L, "live-r", cb, "tok".toByteArray(), 5L, true)
        voice.setSecneParam("live-r", 5L, 1)
        voice.setIsVideoMode(true)
        val live = engine
        voice.resetThunderEngine()
        // Reads the private mYYVoiceImpl and its room field by reflection; renaming either field
        // breaks this test.
        val room = voice.javaClass.getDeclaredField("mYYVoiceImpl").let { it.isAccessible = true; it.get(voice) }
            .let { impl -> impl.javaClass.getDeclaredField("room").also { it.isAccessible = true }.get(impl) as MediaRoom }
        // After a reset in a live room the new engine carries the room, uid, token and scene, and
        // the MediaRoom is rebound to it with video mode and the LunMicRadioWatcherStrategy.
        assertEquals(listOf<Any?>("live-r", "7", "tok", 5L, null), listOf(engine.roomName, engine.uid, String(engine.token), engine.sceneId, live.roomName))
        assertTrue(room.engine === engine && room.data.isVideoMode && room.strategy is LunMicRadioWatcherStrategy)
    }

    @Test
    fun speakingAndListeningReachTheEngine() {
        app("room-a")
        // Publishing is tracked per id: with id 2 still enabled the engine keeps local audio on,
        // and it stops only after id 2 is disabled too.
        voice.enablePublishAudio(1); voice.enablePublishAudio(2); voice.disablePublishAudio(1)
        assertTrue(!engine.isLocalAudioStopped && voice.isAudioPublishEnabled(2) && voice.isAudioPublishDisabled(1) && !voice.isAudioPublishEnabled(1))
        voice.disablePublishAudio(2)
        assertTrue(engine.isLocalAudioStopped && voice.isAudioPublishDisabled(2))
        voice.setMicVolume(60)
        // Mutes 7, 8 and 9, then unmutes 8, leaving {"7", "9"} as uid strings on the engine.
        voice.muteRemoteAudioStream(listOf(7L, 8L), true); voice.muteRemoteAudioStream(9L, true); voice.muteRemoteAudioStream(8L, false)
        voice.muteAllRemoteAudioStreams(true)
        // Turning media mode off selects MEDIA_MODE_ONLY_AUDIO.
        voice.publishByMode(3); voice.enableMediaMode(false); voice.enableAIDenoise(true)
        assertEquals(listOf(60, setOf("7", "9"), 3, MEDIA_MODE_ONLY_AUDIO), listOf(engine.micVolume, engine.remoteAudioStopped, engine.publishMode, engine.mediaMode))
        assertTrue(engine.isAllRemoteAudioStopped && engine.isAIDenoiseEnabled && !engine.isAllRemoteVideoStopped)
        voice.muteAllRemoteAudioAndVideoStreams("room-a", true)
        assertTrue(engine.isAllRemoteVideoStopped)
        assertEquals(OK, voice.sendUserAppMsgData("a".toByteArray(), 42L, 0L))
        // A message one byte over MAX_APP_MSG_BYTES returns ERR_TOO_LONG and is the only sendmsg
        // report, with the code in ifield; the room notify travels as an app message too.
        assertEquals(ERR_TOO_LONG, voice.sendUserAppMsgData(ByteArray(MAX_APP_MSG_BYTES + 1), 42L, 0L))
        voice.sendRoomNotify("hi"); voice.setMiddlewareInfo("mw")
        assertEquals(listOf("a", "hi"), engine.sentAppMsgs.map { String(it) })
        assertEquals(listOf("$ERR_TOO_LONG"), perf("yy_voice_stat", "sendmsg").map { it.get("ifield") })
        assertEquals("mw", engine.middlewareInfo)
    }

    @Test
    fun mixingStartsPausesEndsAndStopsInALiveRoom() {
        app("live-a", live = true)
        val song = File.createTempFile("song", ".mp3").apply { writeBytes(ByteArray(1600)); deleteOnExit() }
        val events = mutableListOf<String>()
        val play = object : IVoiceService.OnAudioPlayCallback {
            override fun onAudioPlayStart() { events += "start" }
            override fun onAudioPlayEnd() { events += "end" }
        }
        // The missing ".gone" file gives no start event, so the first "start" belongs to the real
        // file.
        voice.startAudioMixing(song.path + ".gone", null, play, true)
        voice.startAudioMixing(song.path, null, play, true)
        await { events.isNotEmpty() }
        // The 30 ms advanced while paused is not counted: after resuming and a further 30 ms the
        // position reads 30 and the total 100.
        voice.pauseAudioMixing(); engine.mixingAdvance(30)
        assertTrue(engine.isMixingPaused)
        voice.resumeAudioMixing(false); voice.adjustAudioMixingVolume(40); voice.enableAudioPlaySpectrum(true); engine.mixingAdvance(30)
        assertEquals(listOf<Any>(30L, 100L, 40), listOf(voice.getCurrentPlayerTimeMS(), voice.getTotalPlayTimeMS(), engine.mixingVolume))
        assertTrue(!engine.isMixingPaused && !engine.isMixingPublished && engine.isAudioSpectrumEnabled)
        // Advancing the remaining 70 ms reaches the end and fires "end".
        engine.mixingAdvance(70)
        assertEquals(listOf("start", "end"), events)
        // With an empty path the URL is used as the mixing file.
        voice.startAudioMixing("", "https://music/b.mp3", play, true)
        await { events.size == 3 }
        assertEquals("https://music/b.mp3", engine.mixingFile)
        // After stopping, reaching the end adds no further "end" event.
        voice.stopAudioMixing(); engine.mixingReachesEnd()
        assertNull(engine.mixingFile)
        assertEquals(listOf("start", "end", "start"), events)
    }

    @Test
    fun voiceEffectsReachTheEngineAndReturnItsCodes() {
        app("room-a")
        val reverb = ReverbExParameter(); val comp = CompressorParam(); val lim = LimterParam()
        voice.setEnableReverb(true); voice.setEnableEqualizer(true); voice.setEnableCompressor(true); voice.setEnableLimiter(true)
        // Each setter returns the engine's code; empty EQ gains give ERR_INVALID_ARG, and the
        // stored parameters equal the ones passed.
        assertEquals(listOf(OK, OK, ERR_INVALID_ARG, OK, OK), listOf(voice.setReverbExParameter(reverb), voice.setEqGains(intArrayOf(1, -2, 3)),
            voice.setEqGains(intArrayOf()), voice.setCompressorParam(comp), voice.setLimiterParam(lim)))
        assertTrue(engine.isReverbEnabled && engine.isEqualizerEnabled && engine.isCompressorEnabled && engine.isLimiterEnabled)
        assertArrayEquals(intArrayOf(1, -2, 3), engine.eqGains)
        assertEquals(listOf(reverb, comp, lim), listOf(engine.reverbParam, engine.compressorParam, engine.limiterParam))
        // The KTV effect sets the engine's sound effect to 4, and the later setSoundEffect(6)
        // replaces it.
        voice.setAudioEffect(KtvAudioEffect(4))
        assertEquals(4, engine.soundEffect)
        voice.setVoiceChange(2); voice.setSoundEffect(6); voice.setEnableReverb(false)
        assertEquals(listOf(2, 6, false), listOf(engine.voiceChanger, engine.soundEffect, engine.isReverbEnabled))
    }

    @Test
    fun rawAudioCallbacksEncodingAndSaver() {
        app("room-a")
        voice.enableCapturePcmDataCallBack(true, 16000, 1); voice.enableRenderPcmDataCallBack(true, 44100, 2)
        assertTrue(engine.isCapturePcmCallbackEnabled && engine.isRenderPcmCallbackEnabled)
        assertEquals(listOf(16000, 1, 44100, 2), listOf(engine.captureSampleRate, engine.captureChannel, engine.renderSampleRate, engine.renderChannel))
        voice.enableRenderPcmDataCallBack(false, 0, 0)
        assertFalse(engine.isRenderPcmCallbackEnabled)
        // The two-byte input yields a 10-byte result beginning with "AAC"; empty input gives null,
        // and transPCM2AAC returns an empty array.
        val aac = voice.transformPcm2Acc(byteArrayOf(1, 2), 16000, 1)!!
        assertEquals(listOf("AAC", 10), listOf(String(aac, 0, 3), aac.size))
        assertNull(voice.transformPcm2Acc(ByteArray(0), 16000, 1))
        assertEquals(0, voice.transPCM2AAC(byteArrayOf(1, 2), 16000, 1).size)
        val file = File.createTempFile("saver", ".pcm").apply { deleteOnExit() }
        // Saver mode 7 is refused while SAVER_BOTH is accepted; captured and rendered bytes are
        // appended in arrival order, a second stop returns false, and bytes captured after
        // stopping are not written.
        assertFalse(voice.startAudioSaver(file.path, 7, FILE_MODE_OVERWRITE))
        assertTrue(voice.startAudioSaver(file.path, SAVER_BOTH, FILE_MODE_OVERWRITE))
        engine.pcmCaptured(byteArrayOf(1, 2)); engine.pcmRendered(byteArrayOf(3))
        assertTrue(voice.stopAudioSaver())
        assertFalse(voice.stopAudioSaver())
        engine.pcmCaptured(byteArrayOf(9))
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
    }

    @Test
    fun mediaExtraInfoIsSentAndReceivedPerBizCode() {
        app("room-a")
        val got = mutableListOf<String>()
        fun rx(tag: String) = object : OnRecvMediaExtraInfoListener {
            override fun onRecvMediaExtraInfo(uid: Long, data: ByteArray) { got += "$tag:$uid:${String(data)}" }
        }
        // Builds a frame of a 4-byte big-endian biz code followed by the text, then hands it to
        // the engine as if it came from that remote uid.
        fun remote(uid: String, biz: Int, s: String) =
            ByteBuffer.allocate(4 + s.length).putInt(biz).put(s.toByteArray()).also { it.flip(); engine.remoteMediaExtraInfo(uid, it, it.remaining()) }
        val a = rx("a")
        voice.registerMediaExtraInfoReceiver(1, a); voice.registerMediaExtraInfoReceiver(1, rx("b")); voice.registerMediaExtraInfoReceiver(2, rx("c"))
        // Both receivers for biz 1 get "x", biz 2 goes to c, and biz 3 has no receiver so it is
        // dropped; after a is unregistered only b gets "w".
        remote("77", 1, "x"); remote("78", 2, "y"); remote("79", 3, "z")
        await { got.size == 3 }
        voice.unRegisterMediaExtraInfoReceiver(1, a)
        remote("77", 1, "w")
        await { got.size == 4 }
        assertEquals(listOf("a:77:x", "b:77:x", "c:78:y", "b:77:w"), got)
        // Decodes each sent frame as byte 3 (the low byte of the biz code) followed by the payload
        // after the 4-byte header.
        fun sent() = engine.sentExtraInfos.map { "${it[3]}${String(it, 4, it.size - 4)}" }
        // Started entities are resent while active: after the two 1000 ms idles the list reads
        // "1p","2q","1p","2q" and then only "2q" once biz 1 is stopped.
        voice.startSendMediaExtraInfo(MediaEntity(1, "p".toByteArray())); voice.startSendMediaExtraInfo(MediaEntity(2, "q".toByteArray()))
        idleFor(1000)
        voice.stopSendMediaExtraInfo(1)
        idleFor(1000)
        assertEquals(listOf("1p", "2q", "1p", "2q", "2q"), sent())
        voice.stopSendMediaExtraInfo(2)
        // The gate blocks VoiceHandlerThread, so the Thunder send posted behind it stays unsent
        // through 2000 ms and appears only after the gate opens.
        val gate = CountDownLatch(1)
        VoiceHandlerThread.post(Runnable { gate.await(5, TimeUnit.SECONDS) })
        voice.startSendMediaExtraInfoToThunder(MediaEntity(3, "r".toByteArray()))
        idleFor(2000)
        assertEquals(5, sent().size)
        gate.countDown()
        await { sent().size == 6 }
        // After stopping biz 3 the handler is drained and 3000 ms pass, and "3r" still appears
        // only once.
        voice.stopSendMediaExtraInfoToThunder(3)
        val done = CountDownLatch(1)
        VoiceHandlerThread.post(Runnable { done.countDown() })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        idleFor(3000)
        assertEquals(listOf("1p", "2q", "1p", "2q", "2q", "3r"), sent())
    }

    @Test
    fun joinAndExitFollowTheFirstCommitRules() {
        app("room-a")
        // Joining the same room again with MULTI fires the callback again but adds no stat or
        // joinroom report and leaves the room non-multi.
        voice.joinNonMultiRoom("room-a", 42L, VoiceType.MULTI, cb)
        assertEquals(listOf("room-a", "room-a"), joins)
        assertEquals(listOf(1, 1), listOf(perf("agora_voice_stat_t").size, perf("yy_voice_stat", "joinroom").size))
        // Exiting with null or a room that is not current is ignored, and an empty live room name
        // joins nothing.
        voice.exitChannel(null); voice.exitChannel("room-b")
        voice.joinLiveRoom(42L, "", cb, null, 0L, false)
        idleFor(100)
        assertTrue(voice.isInRoom("room-a") && !voice.isInMultiRoom() && engine.roomName == "room-a" && joins.size == 2)
        voice.joinLiveRoom(42L, "live-b", cb, null, 0L, false)
        await { joins.size == 3 }
        // A repeat join of the current live room gives no new callback.
        voice.joinLiveRoom(42L, "live-b", cb, null, 0L, false)
        idleFor(100)
        assertEquals(listOf("room-a", "room-a", "live-b"), joins)
        assertTrue(voice.isInMultiRoom() && engine.roomName == "live-b")
        // An empty room name leaves the engine with no room and no multi room while isInRoom()
        // stays true, and writes one voiceerr report with ERR_INVALID_ARG in ifieldthree.
        voice.joinNonMultiRoom("", 42L, VoiceType.NORMAL, cb)
        assertTrue(voice.isInRoom() && !voice.isInRoom("") && !voice.isInMultiRoom() && engine.roomName == null)
        assertEquals("$ERR_INVALID_ARG", perf("yy_voice_stat", "voiceerr").single().get("ifieldthree"))
    }

    @Test
    fun callsOutsideARoomDoNothingAndGiveTheDefaults() {
        // Without a room these calls leave the engine at its defaults (local audio stopped, mic
        // volume 100, reverb off, no messages or reports), the effect setters return -1 and
        // sending returns 0.
        app()
        voice.enablePublishAudio(1); voice.setMicVolume(5); voice.setEnableReverb(true); voice.exitChannel("room-a")
        assertEquals(listOf(-1, -1, -1, -1), listOf(voice.setReverbExParameter(ReverbExParameter()), voice.setEqGains(intArrayOf(1)),
            voice.setCompressorParam(CompressorParam()), voice.setLimiterParam(LimterParam())))
        assertEquals(0, voice.sendUserAppMsgData("a".toByteArray(), 1L, 0L))
        assertNull(voice.transformPcm2Acc(byteArrayOf(1), 16000, 1))
        assertEquals(listOf(0L, 0L), listOf(voice.getCurrentPlayerTimeMS(), voice.getTotalPlayTimeMS()))
        assertFalse(voice.isAudioPublishEnabled(1) || voice.isAudioPublishDisabled(1) || voice.isJoinChannelSuccess() || voice.isInRoom())
        assertTrue(engine.isLocalAudioStopped && !engine.isReverbEnabled && engine.sentAppMsgs.isEmpty() && HiidoStatis.reports.isEmpty())
        assertEquals(100, engine.micVolume)
    }

    @Test
    fun mixingControlsActInANormalRoomToo() {
        app("room-a")
        // Mixing from a URL with a null path and no callback works in a normal room as well.
        voice.startAudioMixing(null, "https://music/a.mp3", null, true)
        voice.pauseAudioMixing()
        assertTrue(engine.isMixingPaused)
        voice.stopAudioMixing()
        assertNull(engine.mixingFile)
    }
}
