// Stand-in: the live-room SDK's video-effect component; plain, drivable, not the real SDK.
package tv.athena.live.component.videoeffect

import java.io.File
import tv.athena.live.component.videoeffect.render.EffectRender

/** Effects apply to the one local camera capture, so there is one component per process. */
object VideoEffectComponent {
    /** The render in use; its sticker "" means no mask. */
    @Volatile private var effectRender: EffectRender? = null
    /** The AR gift effect folder played last. */
    @Volatile var arEffectFile: String? = null
        private set

    val sticker: String? get() = effectRender?.sticker

    fun setEffectRender(render: EffectRender) {
        effectRender = render
    }

    /** Plays the unpacked AR effect in [file]; answers (true, file), or (false, reason) when it is missing. */
    fun playAREffect(file: String, result: (Boolean, String) -> Unit) {
        if (!File(file).exists()) {
            result(false, "effect file not found: $file")
            return
        }
        arEffectFile = file
        result(true, file)
    }
}
