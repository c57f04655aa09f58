package com.yy.hiyo.voice.base.mediav1.bean

/** Whether CDN lines of a room are being looked up, available, or ended. */
enum class CdnStatus {
    /**
     * StreamHolder starts in CDN_CHECKING.
     */
    CDN_CHECKING,
    CDN_AVAILABLE,
    CDN_END
}
