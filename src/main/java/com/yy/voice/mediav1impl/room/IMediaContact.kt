package com.yy.voice.mediav1impl.room

/** The room context shared by a room's managers and watchers. */
interface IMediaContact {
    /**
     * One mutable instance per room; MediaRoom updates it as the watch changes.
     */
    val data: MediaRoomData
}

/** [anchorUid]: the room owner; [isVideoMode]: video shown; [codeRate]: the code rate asked for ("" = default). */
data class MediaRoomData(var anchorUid: Long = 0L, var isVideoMode: Boolean = false, var codeRate: String = "")
