// Stand-in: the live-room SDK's engine-event listener base; plain, drivable, not the real SDK.
package tv.athena.live.basesdk.thunderblotwrapper

import com.thunder.livesdk.ThunderEventHandler

/** Room events of the engine, handed on by the broadcast component; every method is a no-op here. */
abstract class AbscThunderEventListener {
    open fun onJoinRoomSuccess(room: String?, uid: String?, elapsed: Int) {}
    open fun onLeaveRoom(status: ThunderEventHandler.RoomStats?) {}
}
