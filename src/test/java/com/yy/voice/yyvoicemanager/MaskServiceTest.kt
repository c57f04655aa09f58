/*
 * Checks mask stickers and AR-gift effects on the VoiceManager from TestSupport, using a zip
 * written per test instance with entries "a" and "b/c" whose contents equal their own names. Every
 * callback appends its outcome, and whether it ran on the main looper, to log, and the tests await
 * the expected log size before asserting. Unpacked files land in filesDir/<subdir>/<MD5 of the zip
 * path string>, which dir() rebuilds for the assertions.
 */
package com.yy.voice.yyvoicemanager

import android.os.Looper
import com.yy.appbase.callback.ICommonCallback
import com.yy.base.utils.MD5Utils
import com.yy.hiyo.voice.base.bean.MaskInfo
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.athena.live.component.videoeffect.VideoEffectComponent as Fx
import tv.athena.util.toast.ToastUtil
import java.io.File
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class MaskServiceTest {
    private val log = mutableListOf<String>()
    private val v = TestSupport.app().first
    private val z = File(TestSupport.context.cacheDir, "m.zip").also { f ->
        ZipOutputStream(f.outputStream()).use { o -> listOf("a", "b/c").forEach { o.putNextEntry(ZipEntry(it)); o.write(it.toByteArray()) } }
    }.path

    // Logs "ok <data> <onMain>" or "fail <onMain>", so the final log list checks both the outcome
    // and main-thread delivery of each call.
    private fun <T> cb() = object : ICommonCallback<T> {
        private fun main() = Looper.myLooper() == Looper.getMainLooper()
        override fun onSuccess(data: T?, vararg ext: Any?) { log += "ok $data ${main()}" }
        override fun onFail(errCode: Int, msg: String?, vararg ext: Any?) { log += "fail ${main()}" }
    }

    private fun dir(d: String) = File(TestSupport.context.filesDir, d + "/" + MD5Utils.getMD5String(z))

    @Test
    fun masksByLevelUnpackedOnce() {
        val d = dir("maskPath")
        v.useMask(MaskInfo("gold", 2, "gold on", z), cb())
        await { Fx.sticker == d.path && log.size == 1 }
        assertEquals("b/c", File(d, "b/c").readText())
        // With gold (level 2) still on, the expected log shows this level-1 mask and the null mask
        // both failing, while removing gold succeeds and clears the sticker.
        v.useMask(MaskInfo("cat", 1, "cat", mUnzipPath = "/cat"), cb())
        v.useMask(null, cb())
        v.useMask(MaskInfo("gold", 2, isRemove = true), cb())
        await { log.size == 4 }
        assertEquals("", Fx.sticker)
        assertEquals("gold on", ToastUtil.shown.last())
        // The zip is deleted and "a" overwritten, yet the sun mask still succeeds and "a" keeps
        // "kept", so an existing unpack dir is reused rather than unpacked again.
        File(z).delete()
        File(d, "a").writeText("kept")
        v.useMask(MaskInfo("sun", 0, zipPath = z), cb())
        await { log.size == 5 }
        assertEquals(d.path, Fx.sticker)
        assertEquals("kept", File(d, "a").readText())
        assertEquals(listOf("ok true true", "fail true", "fail true", "ok true true", "ok true true"), log)
    }

    @Test
    fun arGift() {
        // An empty path fails, and the later two calls both report the myeffect dir, the third
        // without a fresh zip step being visible in the result.
        v.userArGift("", cb())
        v.userArGift(z, cb())
        await { log.size == 2 }
        v.userArGift(z, cb())
        await { log.size == 3 }
        val d = dir("myeffect").path
        assertEquals(d, Fx.arEffectFile)
        assertEquals(listOf("fail true", "ok $d true", "ok $d true"), log)
    }
}
