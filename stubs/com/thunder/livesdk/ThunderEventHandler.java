// Stand-in: the real-time engine's event handler base; plain, drivable, not the real SDK.
package com.thunder.livesdk;

import java.util.Map;

/** Engine events; every method is a no-op to override. */
public abstract class ThunderEventHandler {
    public static class RoomStats {
        public String roomName;
        public String uid;
        public long duration;

        @Override
        public String toString() { return "RoomStats{room=" + roomName + ", uid=" + uid + ", duration=" + duration + "}"; }
    }

    public void onJoinRoomSuccess(String room, String uid, int elapsed) {}
    public void onLeaveRoom(RoomStats status) {}
    /** An error reported by the engine, e.g. a join refused by the server. */
    public void onError(int error) {}
    /** stop=false: the remote user's raw video started. */
    public void onRemoteVideoStopped(String uid, boolean stop) {}
    /** Transcoded streams of that uid now available. */
    public void onRemoteVideoTrans(String uid, int[] transIds) {}
    /** First frame rendered in the view set for uid. */
    public void onRemoteVideoPlay(String uid, int width, int height, int elapsed) {}
    public void onFirstLocalVideoFrameSent(int elapsed) {}
    public void onLocalVideoStats(int sendBitrate, int frameRate) {}
    /** ThunderEngine.CAPTURE_STARTED or CAPTURE_STOPPED. */
    public void onVideoCaptureStatus(int status) {}
    /** uid -> 0..100 */
    public void onPlayVolumeIndication(Map<String, Integer> volumes) {}
    public void onAudioMixingStart() {}
    public void onAudioMixingEnd() {}
}
