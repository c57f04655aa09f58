// Stand-in: the animation loader (with the SVGAImageView stand-in); plain, drivable, not the real SDK.
package com.yy.framework.core.ui.svga

import com.opensource.svgaplayer.hago.SVGAImageView
import com.yy.base.logger.MLog
import java.io.IOException

object SvgaLoader {
    /** Reads [assetName] from the view's assets, then plays it (looping if [loop]); a missing asset plays nothing. */
    @JvmStatic
    fun load(view: SVGAImageView, assetName: String, loop: Boolean) {
        try {
            view.context.assets.open(assetName).close()
        } catch (e: IOException) {
            MLog.error("SvgaLoader", "asset %s not found", assetName)
            return
        }
        view.assetName = assetName
        view.loops = loop
        view.startAnimation()
    }
}
