/*
 * Keeps the join-room state and a destroyed flag that media services built on IBaseMediaService
 * share. Each join callback records its new JoinRoomState before passing on to the interface's own
 * implementation, and joinedState exposes the last recorded state as read-only.
 */
package com.yy.voice.mediav1impl.room

import android.content.Context

import com.yy.hiyo.voice.base.mediav1.callback.IWatchLiveCallback
import com.yy.hiyo.voice.base.mediav1.protocal.IBaseMediaService

abstract class BaseMediaService(val context: Context,val contact: IMediaContact) : IBaseMediaService {

    protected var mWatchLiveCallback : IWatchLiveCallback? = null

    private var mJoinRoomState = JoinRoomState.NONE

    private var mDestroy : Boolean = false

    /**
     * Any other callback type is silently ignored, so an earlier IWatchLiveCallback stays in
     * place.
     */
    override fun setWatchLiveCallback(callback: Any) {
        if (callback is IWatchLiveCallback){
            this.mWatchLiveCallback = callback
        }
    }

    override fun onJoinFail(code: Int, reason: String) {
        mJoinRoomState = JoinRoomState.FAIL
        // The state is updated before the interface implementation runs, so code reached from
        // there already sees FAIL through joinedState.
        super<IBaseMediaService>.onJoinFail(code, reason)
    }

    override fun onJoinSuccess() {
        mJoinRoomState = JoinRoomState.SUCCESS
        super<IBaseMediaService>.onJoinSuccess()
    }

    override fun onJoining() {
        mJoinRoomState = JoinRoomState.JOINING
        super<IBaseMediaService>.onJoining()
    }

    val  joinedState : JoinRoomState get() { return mJoinRoomState }

    /**
     * Only raises the flag. It does not call the interface implementation.
     */
    override fun onDestroy() {
        mDestroy = true
    }

    override fun isDestroy() : Boolean {
        return mDestroy
    }
}
