// Stand-in: the statistics server behind HiidoStatis; plain, drivable, not the real SDK.
package com.yy.yylite.commonbase.hiido

import com.yy.base.logger.MLog
import com.yy.hiidostatis.api.StatisContent
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps every report in order for tests to read (and clear). */
object HiidoStatis {
    @JvmField
    val reports: MutableList<StatisContent> = CopyOnWriteArrayList()

    /** Entries "uri|timeMs|code". */
    @JvmField
    val returnCodes: MutableList<String> = CopyOnWriteArrayList()

    @JvmStatic
    fun reportContent(content: StatisContent) {
        reports.add(content)
        MLog.debug("HiidoStatis", "report $content")
    }

    @JvmStatic
    fun reportAppMonitorReturnCode(uri: String, timeMs: Long, code: String) {
        returnCodes.add("$uri|$timeMs|$code")
        MLog.debug("HiidoStatis", "returnCode $uri|$timeMs|$code")
    }
}
