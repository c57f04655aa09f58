/*
 * Forwards Thunder SDK log callbacks to FeatureLog under one fixed tag, picking the FeatureLog
 * level from the SDK's numeric level. Debuggable builds log every level, while other builds drop
 * levels 0 and 1.
 */
package com.yy.voice.mediav1impl.room

import com.thunder.livesdk.IThunderLogCallback
import com.yy.base.env.RuntimeContext
import com.yy.base.featurelog.FeatureLog

class ThunderhLogCallback : IThunderLogCallback {
    override fun onThunderLogWithLevel(level: Int, tag: String?, log: String?) {
        if (RuntimeContext.sIsDebuggable) {
            when (level) {
                0 -> FeatureLog.d("FTYYSDK", "tag = $tag, log = $log")
                1 -> FeatureLog.d("FTYYSDK", "tag = $tag, log = $log")
                2, 10 -> FeatureLog.i("FTYYSDK", "tag = $tag, log = $log")
                3 -> FeatureLog.w("FTYYSDK", "tag = $tag, log = $log")
                4 -> FeatureLog.e("FTYYSDK", "tag = $tag, log = $log")
                else -> FeatureLog.d("FTYYSDK", "tag = $tag, log = $log")
            }
        } else {
            // Outside debug builds, level 10 is logged as an error, whereas the debug branch logs
            // it as info.
            when (level) {
                0, 1 -> {
                }
                3 -> FeatureLog.w("FTYYSDK", "tag = $tag, log = $log")
                4, 10 -> FeatureLog.e("FTYYSDK", "tag = $tag, log = $log")
                else -> {
                    // low-end phones skip info logs at level 4 and below
                    if (RuntimeContext.isPhoneSuperLow()) {
                        // Levels 3, 4 and 10 are matched earlier, so this check sees only level 2
                        // and unlisted levels: level 2 is dropped and level 5 is logged.
                        if (level > 4) {
                            FeatureLog.i("FTYYSDK", "tag = $tag, log = $log")
                        }
                    } else {
                        FeatureLog.i("FTYYSDK", "tag = $tag, log = $log")
                    }
                }
            }
        }
    }
}
