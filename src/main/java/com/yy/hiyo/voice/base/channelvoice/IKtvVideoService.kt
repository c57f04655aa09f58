package com.yy.hiyo.voice.base.channelvoice

/** Video side of the ktv live service. */
interface IKtvVideoService {
    /** Gives the next lower code rate to fall back to when [codeRate] lags; null when none. */
    interface LowerCodeRateFetcher {
        /**
         * Takes and returns code-rate names like those passed to startWatchLive.
         */
        fun getLowerCodeRate(codeRate: String): String?
    }
}
