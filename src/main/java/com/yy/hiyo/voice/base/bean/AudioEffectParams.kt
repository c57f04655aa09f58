package com.yy.hiyo.voice.base.bean

/** Preset audio effect of the ktv engine; `mode` is the engine's effect id. */
class KtvAudioEffect(var mode: Int = 0) {
    /**
     * A KtvAudioEffect built without arguments carries mode 0.
     */
    override fun toString() = "KtvAudioEffect(mode=$mode)"
}

/** Reverb settings, handed to the engine as they are. */
class ReverbExParameter

/** Compressor settings, handed to the engine as they are. */
class CompressorParam

/** Limiter settings (the name keeps its spelling), handed to the engine as they are. */
class LimterParam
