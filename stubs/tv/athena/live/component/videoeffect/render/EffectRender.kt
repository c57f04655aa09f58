// Stand-in: the live-room SDK's video-effect render description; plain, drivable, not the real SDK.
package tv.athena.live.component.videoeffect.render

/** A face-mask render: [sticker] is the unpacked sticker folder, "" clears the mask. */
class EffectRender private constructor(val sticker: String) {
    class Builder {
        private var sticker = ""
        fun setSticker(path: String): Builder = apply { sticker = path }
        fun build(): EffectRender = EffectRender(sticker)
    }

    override fun toString() = "EffectRender(sticker=$sticker)"
}
