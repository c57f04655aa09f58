// Stand-in: the live-room SDK's per-room component manager; plain, drivable, not the real SDK.
package tv.athena.live.base.manager

import android.os.Handler
import android.os.Looper
import android.view.View
import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import com.thunder.livesdk.ThunderEngine
import com.thunder.livesdk.ThunderEventHandler
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tv.athena.live.api.IDataCallback
import tv.athena.live.api.broadcast.IBroadcastComponentApi
import tv.athena.live.api.channel.IChannelService
import tv.athena.live.api.wath.AudienceCDNStatus
import tv.athena.live.api.wath.AudienceLineStreamInfoListener
import tv.athena.live.api.wath.bean.LineStreamInfo
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener
import tv.athena.live.player.statistics.threadpool.PlayerThreadPool

/** Events of one CDN line playing in a view. */
interface ILinePlayerListener {
    fun onFirstFrame(width: Int, height: Int)
    fun onLag()
    fun onQuality(quality: Int)
}

/**
 * Joins rooms on the shared [engine] (a room other than the engine's own is kept as a sub room here),
 * gives the broadcast component (engine pass-through) by interface, and plays the server side for
 * tests: line streams and CDN status ([pushLineStreams], [pushCdnStatus]), a CDN player
 * ([cdnPlaying], [cdnFirstFrame], [cdnLag], [cdnQuality]), preloads and stream-room registrations.
 * Callbacks of the engine come on the main looper; the drivers call back on the caller's thread.
 */
class LiveRoomComponentManager(val engine: ThunderEngine) {
    private val main = Handler(Looper.getMainLooper())
    private val absListeners = CopyOnWriteArrayList<AbscThunderEventListener>()
    private val pendingJoins = ConcurrentHashMap<String, MutableList<IDataCallback<IChannelService.EnterChannelResult>>>()
    private val players = ConcurrentHashMap<View, Pair<LineStreamInfo, ILinePlayerListener>>()

    /** The room this manager joined on the engine, null when none. */
    @Volatile private var engineRoom: String? = null
    /** Rooms joined while the engine was already in another room. */
    val subRooms: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var lineStreamListener: AudienceLineStreamInfoListener? = null
    /** Stream room id -> info given on registerBroadcastByStreamRoomId ("" for none). */
    val streamRooms: MutableMap<String, String> = ConcurrentHashMap()
    val preloadLines: MutableList<LineStreamInfo> = CopyOnWriteArrayList()
    /** What the player's statistics tasks recorded ("start|stop|firstFrame:<definition>"). */
    val playerStatistics: MutableList<String> = CopyOnWriteArrayList()

    private val engineHandler = object : ThunderEventHandler() {
        override fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {
            absListeners.forEach { it.onJoinRoomSuccess(room, uid, elapsed) }
            pendingJoins.remove(room)?.forEach { it.onDataLoaded(IChannelService.EnterChannelResult(room ?: "")) }
        }

        override fun onLeaveRoom(status: RoomStats?) {
            absListeners.forEach { it.onLeaveRoom(status) }
        }

        override fun onError(error: Int) {
            val room = engineRoom ?: return
            pendingJoins.remove(room)?.let { cbs ->
                engineRoom = null
                cbs.forEach { it.onDataNotAvailable(error, "join $room failed: $error") }
            }
        }
    }

    private val broadcast = object : IBroadcastComponentApi {
        override fun registerAbsThunderEventListener(listener: AbscThunderEventListener) {
            absListeners.addIfAbsent(listener)
        }

        override fun unRegisterAbsThunderEventListener(listener: AbscThunderEventListener) {
            absListeners.remove(listener)
        }

        override fun setSceneId(sceneId: Long) = engine.setSceneId(sceneId)
        override fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback) = engine.setMediaExtraInfoCallback(callback)
        override fun setParameters(options: String) = engine.setParameters(options)
        override fun sendMediaExtraInfo(data: ByteBuffer, dataLen: Int) = engine.sendMediaExtraInfo(data, dataLen)
        override fun sendUserAppMsgData(msgData: ByteArray) = engine.sendUserAppMsgData(msgData)
        override fun setMediaMode(mode: Int) = engine.setMediaMode(mode)
        override fun setRoomMode(mode: Int) = engine.setRoomMode(mode)
        override fun updateToken(token: ByteArray) = engine.updateToken(token)
        override fun stopLocalAudioStream(stop: Boolean) = engine.stopLocalAudioStream(stop)
        override fun addSubscribe(roomId: String, uid: String) = engine.addSubscribe(roomId, uid)
        override fun removeSubscribe(roomId: String, uid: String) = engine.removeSubscribe(roomId, uid)
    }

    init {
        engine.addEventHandler(engineHandler)
    }

    fun joinRoom(uid: Long, userName: String?, sid: String, password: String?, token: String?, positionToken: String?,
                 extend: String?, callback: IDataCallback<IChannelService.EnterChannelResult>?) {
        if (sid.isEmpty()) {
            callback?.onDataNotAvailable(-1, "empty sid")
            return
        }
        val current = engine.roomName
        if (current == null) {
            callback?.let { pendingJoins.getOrPut(sid) { CopyOnWriteArrayList() }.add(it) }
            engineRoom = sid
            val code = engine.joinRoom(token?.toByteArray(StandardCharsets.ISO_8859_1), sid, uid.toString())
            if (code != ThunderEngine.OK) {
                engineRoom = null
                pendingJoins.remove(sid)?.forEach { it.onDataNotAvailable(code, "join $sid failed: $code") }
            }
            return
        }
        if (current != sid) subRooms.add(sid)
        main.post {
            if (current != sid) absListeners.forEach { it.onJoinRoomSuccess(sid, uid.toString(), 0) }
            callback?.onDataLoaded(IChannelService.EnterChannelResult(sid))
        }
    }

    fun leaveRoom(uid: Long, sid: String) {
        if (subRooms.remove(sid)) {
            val stats = ThunderEventHandler.RoomStats().apply { roomName = sid; this.uid = uid.toString() }
            main.post { absListeners.forEach { it.onLeaveRoom(stats) } }
        } else if (sid == engineRoom) {
            engineRoom = null
            if (engine.roomName == sid) engine.leaveRoom()
        }
    }

    /** Leaves every room this manager joined and stops its players and preloads. */
    fun leave(isPreLoad: Boolean) {
        subRooms.toList().forEach { leaveRoom(0, it) }
        engineRoom?.let { leaveRoom(0, it) }
        players.keys.toList().forEach { stopCdnLine(it) }
        stopPreload()
    }

    /** Leaves and stops hearing the engine; the manager is not used again. */
    fun destroy() {
        leave(false)
        engine.removeEventHandler(engineHandler)
        absListeners.clear()
        lineStreamListener = null
    }

    fun <T> getOtherComponentApi(clazz: Class<T>): T? = if (clazz.isInstance(broadcast)) clazz.cast(broadcast) else null

    // ---- audience side ----
    /** Replaces the audience line listener with one built from [block]. */
    fun setLineStreamInfoListener(block: AudienceLineStreamInfoListener.() -> Unit) {
        lineStreamListener = AudienceLineStreamInfoListener().apply(block)
    }

    /** Server side: the recommended CDN lines of the room changed. */
    fun pushLineStreams(lines: List<LineStreamInfo>) {
        lineStreamListener?.recommendLineStream?.invoke(lines)
    }

    /** Server side: the CDN status of the room changed. */
    fun pushCdnStatus(status: AudienceCDNStatus) {
        lineStreamListener?.audienceCDNStatus?.invoke(status)
    }

    /** Answers with the number of stream rooms registered, or fails on an empty id. */
    fun registerBroadcastByStreamRoomId(streamRoomId: String, info: String?, callback: IDataCallback<Int>?) {
        if (streamRoomId.isEmpty()) {
            callback?.onDataNotAvailable(-1, "empty streamRoomId")
            return
        }
        streamRooms[streamRoomId] = info ?: ""
        callback?.onDataLoaded(streamRooms.size)
    }

    fun unRegisterBroadcastByStreamRoomId(streamRoomId: String, callback: IDataCallback<Int>?) {
        streamRooms.remove(streamRoomId)
        callback?.onDataLoaded(streamRooms.size)
    }

    // ---- CDN player ----
    /** What plays where: view -> line. */
    val cdnPlaying: Map<View, LineStreamInfo> get() = players.mapValues { it.value.first }

    fun playCdnLine(line: LineStreamInfo, view: View, listener: ILinePlayerListener) {
        players[view] = line to listener
        statistic("start:${line.streamDefinition}")
    }

    fun stopCdnLine(view: View) {
        players.remove(view)?.let { statistic("stop:${it.first.streamDefinition}") }
    }

    fun preloadCdnLine(line: LineStreamInfo) {
        if (!preloadLines.contains(line)) preloadLines.add(line)
    }

    fun stopPreload() {
        preloadLines.clear()
    }

    /** Server side: [line]'s first frame is rendered in every view playing it; returns how many. */
    fun cdnFirstFrame(line: LineStreamInfo, width: Int, height: Int): Int = playersOf(line).onEach {
        statistic("firstFrame:${line.streamDefinition}")
        it.onFirstFrame(width, height)
    }.size

    /** Server side: [line] stalls in every view playing it. */
    fun cdnLag(line: LineStreamInfo): Int = playersOf(line).onEach { it.onLag() }.size

    /** Server side: the quality level of [line] as measured by its players. */
    fun cdnQuality(line: LineStreamInfo, quality: Int): Int = playersOf(line).onEach { it.onQuality(quality) }.size

    private fun playersOf(line: LineStreamInfo) = players.values.filter { it.first == line }.map { it.second }

    private fun statistic(entry: String) {
        PlayerThreadPool.execute(Runnable { playerStatistics.add(entry) })
    }
}
