// Stand-in: the real-time engine's media extra info callback; plain, drivable, not the real SDK.
package com.thunder.livesdk;

public interface IThunderMediaExtraInfoCallback {
    void onRecvMediaExtraInfo(String uid, java.nio.ByteBuffer data, int dataLen);
}
