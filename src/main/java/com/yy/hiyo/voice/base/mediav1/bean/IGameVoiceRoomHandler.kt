package com.yy.hiyo.voice.base.mediav1.bean

import com.yy.appbase.callback.ICommonCallback

/** Voice of a game sub room joined next to the main room. */
interface IGameVoiceRoomHandler {
    /**
     * The callback may be null; when given, it receives a JoinRoomData.
     */
    fun tempJoinRoom(data: JoinRoomData, callback: ICommonCallback<JoinRoomData>?)
    fun tempLeaveRoom(cid: String, callback: ICommonCallback<String>?)
    fun startPublishVoice(cid: String)
    fun stopPublishVoice(cid: String)
    fun subscribeLiveRoom(cid: String, uids: MutableList<Long>)
    fun unSubscribeLiveRoom(cid: String, uids: MutableList<Long>)
    /**
     * Takes a set, so each room id is passed once.
     */
    fun unSubscribeLiveRooms(mSubScribeRoomIds: HashSet<String>)
    fun destroyGame(reason: Int)
}
