// Stand-in: the microphone, upload server and clip player behind IRecordService; plain, drivable, not the real SDK.
package com.yy.hiyo.record.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records in real time (time ticks on the main looper), uploads a stopped recording after [uploadMs] to
 * "upload://<localId>", and plays back any URL whose clip length it knows (uploaded here or [registerClip]).
 */
class RecordServiceStandIn : IRecordService {
    private val main = Handler(Looper.getMainLooper())
    private val recordings = HashMap<AudioRecordInfo, Recording>()
    private val playbacks = HashMap<AudioPlayInfo, Playback>()
    private var nextId = 0

    /** isRecordSupport's answer (2: permission needed, 3: unsupported, else OK). */
    @Volatile var recordSupport = 0
    /** The next startRecord returns null. */
    @Volatile var failNextStart = false
    /** The next upload ends FAILED, its recording UPLOAD_FAILED. */
    @Volatile var failNextUpload = false
    @Volatile var recordTickMs = 100L
    @Volatile var uploadMs = 300L

    /** Every startRecord call as "business|roomId|maxTime", failed ones too. */
    val startCalls: MutableList<String> = CopyOnWriteArrayList()
    /** Every recording started, in order. */
    val records: MutableList<AudioRecordInfo> = CopyOnWriteArrayList()
    /** Every playback started, in order. */
    val plays: MutableList<AudioPlayInfo> = CopyOnWriteArrayList()
    /** Clip length in ms by URL. */
    private val clips: MutableMap<String, Long> = ConcurrentHashMap()

    /** Makes a clip of [lengthMs] playable at [url]. */
    fun registerClip(url: String, lengthMs: Long) {
        clips[url] = lengthMs
    }

    /** The recorder reports an error: the recording stops with ERROR. */
    @Synchronized
    fun failRecording(info: AudioRecordInfo) {
        val rec = recordings.remove(info) ?: return
        main.removeCallbacks(rec)
        info.setValue("state", AudioRecordInfo.State.ERROR)
    }

    override fun isRecordSupport(): Int = recordSupport

    @Synchronized
    override fun startRecord(business: String?, roomId: String?, maxTime: Long): AudioRecordInfo? {
        startCalls += "$business|$roomId|$maxTime"
        if (failNextStart) {
            failNextStart = false
            return null
        }
        val info = AudioRecordInfo()
        val rec = Recording(info, maxTime)
        recordings[info] = rec
        records += info
        info.setValue("state", AudioRecordInfo.State.RECORDING)
        main.postDelayed(rec, recordTickMs)
        return info
    }

    @Synchronized
    override fun cancelRecord(info: AudioRecordInfo?) {
        val rec = recordings.remove(info ?: return) ?: return
        main.removeCallbacks(rec)
        info.setValue("state", AudioRecordInfo.State.CANCEL)
    }

    @Synchronized
    override fun stopRecord(info: AudioRecordInfo?, upload: Boolean) {
        val rec = recordings.remove(info ?: return) ?: return
        main.removeCallbacks(rec)
        val total = rec.elapsed()
        val localId = "local-${++nextId}"
        info.setValue("totalTime", total)
        info.setValue("localId", localId)
        info.setValue("state", AudioRecordInfo.State.COMPLETE)
        if (!upload) return
        val fail = failNextUpload
        failNextUpload = false
        // The upload starts after COMPLETE has been delivered (thread-1 notices are posted to the main looper too).
        main.post {
            val up = AudioUploadInfo(localId)
            up.setValue("state", AudioUploadInfo.State.UPLOADING)
            info.setValue("uploadInfo", up)
            main.postDelayed({ finishUpload(info, up, total, fail) }, uploadMs)
        }
    }

    @Synchronized
    private fun finishUpload(info: AudioRecordInfo, up: AudioUploadInfo, total: Long, fail: Boolean) {
        if (fail) {
            up.setValue("state", AudioUploadInfo.State.FAILED)
            info.setValue("state", AudioRecordInfo.State.UPLOAD_FAILED)
        } else {
            val url = "upload://${up.localId}"
            clips[url] = total
            up.setValue("url", url)
            up.setValue("state", AudioUploadInfo.State.COMPLETE)
            info.setValue("state", AudioRecordInfo.State.UPLOAD_SUCCESS)
        }
    }

    @Synchronized
    override fun playRecord(url: String?): AudioPlayInfo {
        val info = AudioPlayInfo(url)
        plays += info
        val length = clips[url ?: ""]
        if (length == null) {
            main.post { info.setValue("state", AudioPlayInfo.State.DOWNLOAD_FAILED) }
            return info
        }
        val play = Playback(info, length)
        playbacks[info] = play
        info.setValue("state", AudioPlayInfo.State.START)
        // progressInterval is set by the caller after this returns: the first tick is scheduled from the main looper.
        main.post { play.schedule() }
        return info
    }

    @Synchronized
    override fun pausePlayRecord(info: AudioPlayInfo?) {
        val play = playbacks[info ?: return] ?: return
        if (info.state != AudioPlayInfo.State.START && info.state != AudioPlayInfo.State.RESUME) return
        play.playedMs = play.position()
        play.resumedAt = -1
        main.removeCallbacks(play)
        info.setValue("state", AudioPlayInfo.State.PAUSE)
    }

    @Synchronized
    override fun resumePlayRecord(info: AudioPlayInfo?) {
        val play = playbacks[info ?: return] ?: return
        if (info.state != AudioPlayInfo.State.PAUSE) return
        play.resumedAt = SystemClock.uptimeMillis()
        info.setValue("state", AudioPlayInfo.State.RESUME)
        play.schedule()
    }

    @Synchronized
    override fun stopPlayRecord(info: AudioPlayInfo?) {
        val play = playbacks.remove(info ?: return) ?: return
        main.removeCallbacks(play)
        info.setValue("state", AudioPlayInfo.State.STOP)
    }

    private inner class Recording(val info: AudioRecordInfo, val maxTime: Long) : Runnable {
        val startAt = SystemClock.uptimeMillis()

        fun elapsed() = minOf(SystemClock.uptimeMillis() - startAt, maxTime)

        override fun run() {
            synchronized(this@RecordServiceStandIn) {
                if (recordings[info] !== this) return
                val t = elapsed()
                info.setValue("time", t)
                // The recorder ends a clip by itself at maxTime and uploads it.
                if (t >= maxTime) stopRecord(info, true) else main.postDelayed(this, recordTickMs)
            }
        }
    }

    private inner class Playback(val info: AudioPlayInfo, val length: Long) : Runnable {
        var playedMs = 0L
        var resumedAt = SystemClock.uptimeMillis()

        fun position() = if (resumedAt < 0) playedMs else minOf(playedMs + SystemClock.uptimeMillis() - resumedAt, length)

        fun schedule() {
            synchronized(this@RecordServiceStandIn) {
                if (playbacks[info] !== this || resumedAt < 0) return
                main.removeCallbacks(this)
                main.postDelayed(this, info.progressInterval.toLong().coerceAtLeast(1))
            }
        }

        override fun run() {
            synchronized(this@RecordServiceStandIn) {
                if (playbacks[info] !== this || resumedAt < 0) return
                val t = position()
                info.setValue("time", t)
                if (t < length) return schedule()
                playbacks.remove(info)
                info.setValue("state", AudioPlayInfo.State.COMPLETE)
            }
        }
    }
}
