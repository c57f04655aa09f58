// Stand-in: the vector-animation image view; plain, drivable, not the real SDK.
package com.opensource.svgaplayer.hago

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** Draws nothing of its own: keeps which asset it plays, whether it loops and whether it is animating. */
open class SVGAImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {
    var assetName: String? = null
    var loops = false
    var isAnimating = false
        private set

    fun startAnimation() {
        isAnimating = true
    }

    fun stopAnimation() {
        isAnimating = false
    }
}
