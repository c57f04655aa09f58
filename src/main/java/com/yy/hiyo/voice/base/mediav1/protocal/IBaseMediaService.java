package com.yy.hiyo.voice.base.mediav1.protocal;

/**
 * A manager of one live room (streams, voice, watchers). Declared in Java so that Kotlin may read
 * {@link #isDestroy()} as a property of an implementation that overrides the function; the join
 * hooks have empty default bodies for implementations to call through super.
 */
public interface IBaseMediaService {
    /** Takes the callback if it is of a kind this manager reports to, and ignores it otherwise. */
    void setWatchLiveCallback(Object callback);

    /**
     * Default no-ops; an override may still call super.
     */
    default void onJoinFail(int code, String reason) {
    }

    default void onJoinSuccess() {
    }

    default void onJoining() {
    }

    /**
     * Abstract, unlike the join hooks.
     */
    void onDestroy();

    boolean isDestroy();
}
