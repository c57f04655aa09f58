package com.yy.hiyo.voice.base.bean

/**
 * A face mask (sticker) for the local video. A mask of a higher or equal [level] replaces the current
 * one; [isRemove] asks to clear the mask with this [id]. The sticker comes from [mUnzipPath] when it
 * is already unpacked, otherwise from the zip at [zipPath].
 */
data class MaskInfo(
    var id: String = "",
    var level: Int = 0,
    var tips: String? = null,
    var zipPath: String? = null,
    var mUnzipPath: String? = null,
    var isRemove: Boolean = false
)
