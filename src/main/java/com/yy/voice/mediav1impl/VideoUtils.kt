package com.yy.voice.mediav1impl

import com.yy.hiyo.voice.base.mediav1.bean.StreamInfo
import com.yy.hiyo.voice.base.mediav1.bean.StreamSubType

/** Code rates (definitions) and the choice of a line for one. */
internal object VideoUtils {
    /** Known code rates, low to high; transcode id n (from 1) carries the n-th. */
    val DEFINITIONS = listOf("360p", "480p", "720p", "1080p")

    /** Definition of a transcoded engine stream; "" for an unknown id. */
    fun getDefinitionByTransId(id: Int): String = DEFINITIONS.getOrElse(id - 1) { "" }

    /** Rank of [codeRate] in [DEFINITIONS], -1 when unknown or "". */
    fun rankOf(codeRate: String): Int = DEFINITIONS.indexOf(codeRate.lowercase())

    /** [uid]'s line of [subType] that best fits [codeRate] (see [pick]). */
    fun getBestMatchLineInfo(codeRate: String, streams: List<StreamInfo>, uid: Long, subType: StreamSubType): StreamInfo? =
        pick(streams.filter { it.subType == subType && it.uid == uid.toString() }, codeRate)

    /**
     * The first line of [subType] for [uid] in the server's order; with audio only and no uid set,
     * the first line of [subType] of any uid.
     */
    fun getBestMatchLineInfo(subType: StreamSubType, uid: Long, streams: List<StreamInfo>, videoMode: Boolean): StreamInfo? =
        streams.firstOrNull { it.subType == subType && (it.uid == uid.toString() || (!videoMode && uid <= 0)) }

    /** Official rooms prefer [uid]'s CDN line; its line of [subType] only when it has no CDN line. */
    fun getBestMatchLIneInfoForLunMic(codeRate: String, streams: List<StreamInfo>, uid: Long, subType: StreamSubType): StreamInfo? =
        getBestMatchLineInfo(codeRate, streams, uid, StreamSubType.STREAM_SUBTYPE_CDN_FLV)
            ?: getBestMatchLineInfo(codeRate, streams, uid, subType)

    /**
     * "" or an unknown code rate: the first line. Otherwise the line with that code rate, else the
     * highest one below it, else the lowest one above it; equal ones keep the list order.
     */
    private fun pick(lines: List<StreamInfo>, codeRate: String): StreamInfo? {
        // No code rate asked for: the server's first line wins.
        if (codeRate.isEmpty()) return lines.firstOrNull()
        // rankOf lowercases, so "720P" and "720p" both rank 2.
        val target = rankOf(codeRate)
        // An unknown code rate is matched by name with case ignored, else the first line is used.
        if (target < 0) return lines.firstOrNull { it.codeRate.equals(codeRate, true) } ?: lines.firstOrNull()
        // Lines with unknown code rates count only as the last fallback.
        val known = lines.filter { rankOf(it.codeRate) >= 0 }
        // Asking for "720p" with 360p and 1080p lines gives 360p, the highest below; with only
        // 1080p it gives 1080p.
        return known.firstOrNull { rankOf(it.codeRate) == target }
            ?: known.filter { rankOf(it.codeRate) < target }.maxByOrNull { rankOf(it.codeRate) }
            ?: known.minByOrNull { rankOf(it.codeRate) }
            ?: lines.firstOrNull()
    }
}
