package com.yy.hiyo.voice.base.channelvoice

/** The local camera preview started (true) or stopped (false). */
interface ICameraPreviewCallback {
    /**
     * Shared by the preview and start-preview registrations of the live service.
     */
    fun onCameraPreview(started: Boolean)
}
