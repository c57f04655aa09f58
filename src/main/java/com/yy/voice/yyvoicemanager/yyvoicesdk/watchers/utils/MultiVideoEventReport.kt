/*
 * Builds one statistics record per call and sends it through HiidoStatis.reportContent. The three
 * public functions differ only in the function_id they set. Each record carries the fixed act and
 * event id, the channel as room_id, and the seat owner's uid as a decimal string.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.utils

import com.yy.hiidostatis.api.StatisContent
import com.yy.yylite.commonbase.hiido.HiidoStatis

/** Reports that a seat's social elements (age, zodiac, location) were shown. */
internal object MultiVideoEventReport {
    const val EVENT_ID = "multivideo_seat"

    fun socialElementsAgeShowReport(channelId: String, uid: Long) = report("age_show", channelId, uid)

    fun socialElementsConstellationShowReport(channelId: String, uid: Long) =
        report("constellation_show", channelId, uid)

    fun socialElementsCoordShowReport(channelId: String, uid: Long) = report("coord_show", channelId, uid)

    private fun report(functionId: String, channelId: String, uid: Long) {
        val content = StatisContent()
        content.put("act", "hagoevent")
        content.put("event_id", EVENT_ID)
        content.put("function_id", functionId)
        content.put("room_id", channelId)
        content.put("other_uid", uid.toString())
        HiidoStatis.reportContent(content)
    }
}
