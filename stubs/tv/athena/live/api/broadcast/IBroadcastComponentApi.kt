// Stand-in: the live-room SDK's broadcast component; plain, drivable, not the real SDK.
package tv.athena.live.api.broadcast

import com.thunder.livesdk.IThunderMediaExtraInfoCallback
import java.nio.ByteBuffer
import tv.athena.live.basesdk.thunderblotwrapper.AbscThunderEventListener

/** Pass-through to the real-time engine; results are the engine's result codes. */
interface IBroadcastComponentApi {
    fun registerAbsThunderEventListener(listener: AbscThunderEventListener)
    fun unRegisterAbsThunderEventListener(listener: AbscThunderEventListener)
    fun setSceneId(sceneId: Long): Int
    fun setMediaExtraInfoCallback(callback: IThunderMediaExtraInfoCallback): Int
    fun setParameters(options: String): Int
    fun sendMediaExtraInfo(data: ByteBuffer, dataLen: Int): Int
    fun sendUserAppMsgData(msgData: ByteArray): Int
    fun setMediaMode(mode: Int): Int
    fun setRoomMode(mode: Int): Int
    fun updateToken(token: ByteArray): Int
    fun stopLocalAudioStream(stop: Boolean): Int
    fun addSubscribe(roomId: String, uid: String): Int
    fun removeSubscribe(roomId: String, uid: String): Int
}
