package com.yy.hiyo.voice.base.bean

/**
 * Where a user's video sits in the multi-video layout, in pixels of the container.
 * [mState] is the seat state; 3 means the seat shows its background instead of video.
 */
class VideoPositionWrapper(
    var uid: Long = 0,
    var width: Int = 0,
    var height: Int = 0,
    var x: Int = 0,
    var y: Int = 0,
    var mState: Int = 0
) {
    /**
     * All geometry is in container pixels; the defaults give an empty box at the origin.
     */
    override fun toString() = "VideoPositionWrapper(uid=$uid, $width x $height at $x,$y, state=$mState)"
}
