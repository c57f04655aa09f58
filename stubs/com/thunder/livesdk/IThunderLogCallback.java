// Stand-in: the real-time engine's log sink interface; plain, drivable, not the real SDK.
package com.thunder.livesdk;

/** Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 10 special. */
public interface IThunderLogCallback {
    void onThunderLogWithLevel(int level, String tag, String msg);
}
