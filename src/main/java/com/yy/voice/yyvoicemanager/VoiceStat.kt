/*
 * Turns voice, live-watch, live-start, stream-quality and CDN events into statistics reports. Most
 * methods fill a fresh StatisContent with a fixed "act" value, a "perftype" label and event
 * fields, then hand it to HiidoStatis.reportContent, while the success callbacks use
 * HiidoStatis.reportAppMonitorReturnCode instead. The object keeps start timestamps between calls,
 * so onStartWatchLive should come before onFirstRemoteVideoPlay, and onStartLiveCode before
 * onStartLiveFirstFrameSent; otherwise the reported cost is measured from a zero timestamp.
 */
package com.yy.voice.yyvoicemanager

import com.yy.appbase.extensions.TAG
import com.yy.base.logger.MLog
import com.yy.hiidostatis.api.StatisContent
import com.yy.yylite.commonbase.hiido.HiidoStatis

object VoiceStat {
    /**声网语音使用的时长 */
    fun statYYVoiceUseTime() {
        // Only the perftype label changes here, and the record carries no measured duration value.
        statUseTimes("agora_voice_stat_t")
    }

    /**
     * 数据统计
     */
    private fun statUseTimes(action: String) {
        // Every record built by this helper has ifield "1" and no channel or cost fields.
        val content = StatisContent()
        content.put("act", "hagoperf")
        content.put("ifield", "1")
        content.put("perftype", action)
        HiidoStatis.reportContent(content)
    }

    fun statYYVoiceSucess(channel: String?, cost: Int) {
        val content = StatisContent()
        content.put("act", "hagoperf")
        content.put("ifield", "1")
        content.put("ifieldtwo", channel)
        // The cost goes in as an Int, while the error path turns its code into a String before
        // storing it.
        content.put("ifieldthree", cost)
        content.put("sfield", "joinroom")
        content.put("perftype", "yy_voice_stat")
        HiidoStatis.reportContent(content)
    }

    fun statSendAppMsgFailed(status: Int) {
        val content = StatisContent()
        content.put("act", "hagoperf")
        // The raw status number fills ifield, where the success report puts the constant "1".
        content.put("ifield", status)
        content.put("sfield", "sendmsg")
        content.put("perftype", "yy_voice_stat")
        HiidoStatis.reportContent(content)
    }

    /**
     * 数据统计
     * 设置错误原因
     */
    fun statYYVoiceError(channel: String, code: Int) {
        val content = StatisContent()
        content.put("act", "hagoperf")
        // The "0" here, the "voiceerr" sfield and the shared "yy_voice_stat" perftype set this
        // record apart from the joinroom success record.
        content.put("ifield", "0")
        content.put("ifieldtwo", channel)
        content.put("ifieldthree", code.toString())
        content.put("sfield", "voiceerr")
        content.put("perftype", "yy_voice_stat")
        HiidoStatis.reportContent(content)
    }

    private var mStartWatchLiveTs: Long = 0
    private var mRemoteVideoPlay: Long = 0
    /**
     * The channel argument is not stored; only the timestamp is kept for the later first-frame
     * cost.
     */
    fun onStartWatchLive(channel: String, currentTimeMillis: Long) {
        mStartWatchLiveTs = currentTimeMillis
    }

    fun onFirstRemoteVideoPlay(channel: String, currentTimeMillis: Long) {
        mRemoteVideoPlay = currentTimeMillis
        // If onStartWatchLive ran at 1000 and this call comes at 1850, the cost is 850; with no
        // start recorded since the last reset, the cost equals the whole currentTimeMillis.
        val firstFFCost = mRemoteVideoPlay - mStartWatchLiveTs
        MLog.info(TAG, "onFirstRemoteVideoPlay cost:$firstFFCost")
        // Both timestamps are cleared so that each start is matched with one first-frame report.
        mStartWatchLiveTs = 0
        mRemoteVideoPlay = 0
        val contentFF = StatisContent()
        contentFF.put("act", "hagoperf")
        contentFF.put("ifield", firstFFCost.toString())
        contentFF.put("ifieldtwo", channel)
        contentFF.put("perftype", "watchLiveFF")
        HiidoStatis.reportContent(contentFF)
    }

    private var mStartLiveTs: Long = 0
    fun onStartLiveCode(channel: String?, liveCode: Int?) {
        // The start time is kept before reporting so that onStartLiveFirstFrameSent can measure
        // against it.
        mStartLiveTs = System.currentTimeMillis()
        val content = StatisContent()
        content.put("act", "hagoperf")
        // A null liveCode is reported as "-100" so that the field is never empty.
        content.put("ifield", liveCode?.toString() ?: "-100")
        content.put("sfield", channel)
        content.put("perftype", "startLiveCode")
        HiidoStatis.reportContent(content)
    }

    private var mStartLiveFirstFrameSentTs: Long = 0
    fun onStartLiveFirstFrameSent(channel: String, elapsed: Int) {
        // mStartLiveTs is not cleared here, so repeated first-frame events all measure from the
        // same start.
        val ffCost = System.currentTimeMillis() - mStartLiveTs
        MLog.info(TAG, "onStartLiveFirstFrameSent, chaannel:$channel, ffCosr:$ffCost, elapsed:$elapsed")

        val contentFF = StatisContent()
        contentFF.put("act", "hagoperf")
        contentFF.put("ifield", ffCost.toString())
        // The caller's elapsed value is sent next to the locally measured ffCost, so both timings
        // can be compared.
        contentFF.put("ifieldtwo", elapsed.toString())
        contentFF.put("sfield", channel)
        contentFF.put("perftype", "startLiveFFSent")
        HiidoStatis.reportContent(contentFF)
    }


    fun onWatchBroadcastLiveSuccess(code: String) {
        // This overload sends a timestamp of 0 and a fixed URI with no source suffix.
        HiidoStatis.reportAppMonitorReturnCode("channel/broadcastWatchLive", 0, code)
    }

    fun onWatchBroadcastLiveSuccess(code: String, from: String, ts: Long) {
        // The source is appended with no separator, so from "X" gives
        // "channel/broadcastWatchLiveX".
        HiidoStatis.reportAppMonitorReturnCode("channel/broadcastWatchLive$from", ts, code)
    }

    fun reportWatchQuality(mCodeRate: String, usedQuality: String, availableHighestQuality: String) {
        val contentFF = StatisContent()
        contentFF.put("act", "hagoperf")
        contentFF.put("perftype", "watchquality")
        // The three quality strings fill the sfield, sfieldtwo and sfieldthree slots in that
        // order.
        contentFF.put("sfield", mCodeRate)
        contentFF.put("sfieldtwo", usedQuality)
        contentFF.put("sfieldthree", availableHighestQuality)
        HiidoStatis.reportContent(contentFF)
    }

    fun onCdnLoadSuccess(code: String) {
        HiidoStatis.reportAppMonitorReturnCode("channel/cdnLoad", 0, code)
    }

    fun onCdnLoadSuccess(code: String, from: String, ts: Long) {
        HiidoStatis.reportAppMonitorReturnCode("channel/cdnLoad$from", ts, code)
    }

    fun onExtCdnLoadSuccess(code: String, ts: Long) {
        MLog.info(TAG, "onExtCdnLoadSuccess code:$code, ts:$ts")
        // Unlike the cdnLoad overloads, this one logs the code and timestamp before it reports.
        HiidoStatis.reportAppMonitorReturnCode("channel/cdnExtLoad", ts, code)
    }
}
