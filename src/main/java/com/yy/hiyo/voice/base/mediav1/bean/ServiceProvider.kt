package com.yy.hiyo.voice.base.mediav1.bean

/** CDN vendor of a line. */
enum class ServiceProvider {
    /**
     * UNKNOWN is the default of StreamInfo and fixed for engine videos.
     */
    ALIYUN,
    WANGSU,
    TENCENT,
    UNKNOWN
}
