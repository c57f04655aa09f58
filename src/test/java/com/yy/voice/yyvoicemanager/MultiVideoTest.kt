/*
 * Drives the multi-seat video layout through the VoiceManager and reads back the watch view (video
 * tiles), the mic view (seat overlays), the ThunderEngine's recorded views and volumes, the image
 * loader's last request and Hiido reports. seats() is the shared setup: it registers a user-info
 * service with a profile for uid 21, makes 20 the local uid, builds the container inside a 300x600
 * host, listens for layout changes and feeds one mic status and four mic entries. Work runs on
 * VoiceHandlerThread, so each change is followed by idle() before views are inspected.
 */
package com.yy.voice.yyvoicemanager

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Handler
import android.view.*
import android.widget.*
import com.opensource.svgaplayer.hago.SVGAImageView
import com.thunder.livesdk.ThunderEngine
import com.yy.appbase.account.AccountUtil
import com.yy.appbase.kvo.UserInfoKS
import com.yy.appbase.kvomodule.KvoModuleManager
import com.yy.appbase.kvomodule.module.UserInfoModule
import com.yy.appbase.service.*
import com.yy.appbase.unifyconfig.config.MultiVideoLightItemData
import com.yy.base.imageloader.ImageLoader
import com.yy.hiyo.voice.base.bean.*
import com.yy.hiyo.voice.base.channelvoice.*
import com.yy.voice.R
import com.yy.voice.TestSupport
import com.yy.voice.TestSupport.idleFor
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views.LoadingView
import com.yy.yylite.commonbase.hiido.HiidoStatis
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class MultiVideoTest {
    private val log = mutableListOf<String>()
    private val host = FrameLayout(TestSupport.context).apply { layout(0, 0, 300, 600) }
    private val v = TestSupport.app().first
    private val e = v.getRtcEngine()!!.getNativeEngine() as ThunderEngine

    // Posts a marker to VoiceHandlerThread and waits up to 5 s for it; a looper runs posts in
    // order, so everything queued earlier has run, then idleFor(1) is called.
    private fun idle() = CountDownLatch(1).run { Handler(VoiceHandlerThread.looper).post { countDown() }; await(5, TimeUnit.SECONDS); idleFor(1) }

    // In seatsStatusSpeaking this setup yields three seat views, a layout event listing only uids
    // 20 and 21, and a loading tile at index 2 of the watch view.
    private fun seats() {
        val users = UserInfoServiceStandIn()
        ServiceManagerProxy.setService(IUserInfoService::class.java, users)
        KvoModuleManager.registerModule(UserInfoModule::class.java, users)
        users.putProfile(UserInfoKS(21, "Ann", "http://a", "1990-08-10", "Paris"))
        AccountUtil.setUid(20)
        v.initMultipleVideoContainer(host, null, object : IMultiVideoEventHandler {
            override fun onVideoClick(uid: Long) { log += "click$uid" }
        }, null, MultiVideoConfig("ch1"))
        v.registerMultiVideoLayoutChangeListener(object : OnVideoLayoutChangeListener {
            override fun onVideoLayoutChange(videos: List<VideoPositionWrapper>) { log += videos.joinToString { "${it.uid}@${it.x},${it.width}" } }
        }, true)
        v.updateMultiMicStatus(arrayListOf(MicStatusBean(22, 2)))
        v.updateMultipleVideo(arrayListOf(MicInfo(20, 0, true), MicInfo(21, 1, true), MicInfo(22, 4), MicInfo(23, -1, true)))
        idle()
    }

    // Clears the local uid so later tests do not start as uid 20.
    @After
    fun end() = AccountUtil.setUid(0)

    private fun mic(i: Int) = v.getMultiVideoMicView()!!.getChildAt(i)
    private fun text(i: Int, id: Int) = mic(i).findViewById<TextView>(id)
    // Gives 0 for a hidden icon and otherwise the resource id its drawable was created from, so
    // visible and hidden icons compare in one list.
    private fun icon(iv: View) = if (iv.visibility != View.VISIBLE) 0 else shadowOf((iv as ImageView).drawable).createdFromResId
    private fun recIcon(i: Int) = icon(mic(i).findViewById(R.id.iv_mic))

    @Test
    fun seatsStatusSpeaking() {
        seats()
        val w = v.getMultiLiveWatchView()!!
        // The 300 px host gives each tile 100 px: uid 20 at x 0 and uid 21 at x 100.
        assertEquals(listOf("20@0,100, 21@100,100"), log)
        assertSame(w.getChildAt(0), e.localVideoView)
        assertSame(w.getChildAt(1), e.getRemoteVideoView("21"))
        assertTrue(w.getChildAt(2) is LoadingView && v.getMultiVideoMicView()!!.childCount == 3)
        assertEquals("Ann", text(1, R.id.tv_name).text.toString())
        val round = mic(2).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(50, 50, 125, 125), listOf(round.width, round.height, round.leftMargin, round.topMargin))
        mic(1).performClick()
        mic(2).performClick()
        v.updateMultiMicStatus(arrayListOf(MicStatusBean(21, 1)))
        idle()
        // Volumes for 20, 21 and an unseated uid 9: seat 0 shows the speaking icon, seat 1 stays
        // muted from status 1, seat 2 keeps the closed-mic icon from status 2. The next update
        // omits 20, and seat 0's icon is then hidden.
        e.remoteVolumes(mapOf("20" to 40, "21" to 60, "9" to 5))
        idleFor(1)
        val mute = R.drawable.icon_mute_mic
        assertEquals(listOf(R.drawable.icon_speak_mic, mute, R.drawable.icon_close_mic), listOf(recIcon(0), recIcon(1), icon((mic(2) as ViewGroup).getChildAt(1))))
        e.remoteVolumes(mapOf("21" to 0))
        idleFor(1)
        assertEquals(listOf(0, mute), listOf(recIcon(0), recIcon(1)))
        // drop(1) skips the layout entry that seats() logged first.
        assertEquals(listOf("click21", "click22"), log.drop(1))
    }

    @Test
    fun tilesMirrorInARightToLeftLayout() {
        // Android only honors RTL when the app declares support, so the flag is set before the
        // direction; the expected lefts mirror the LTR ones, seat 0 at 200 and seat 1 at 100.
        TestSupport.context.applicationInfo.flags = TestSupport.context.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        host.layoutDirection = View.LAYOUT_DIRECTION_RTL
        seats()
        host.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 300, 600)
        val w = v.getMultiLiveWatchView()!!
        assertEquals(listOf(200, 100, 200, 100), listOf(mic(0).left, mic(1).left, w.getChildAt(0).left, w.getChildAt(1).left))
    }

    @Test
    fun userInfoAndLoading() {
        seats()
        val loading = v.getMultiLiveWatchView()!!.getChildAt(2) as LoadingView
        // The avatar request for uid 21 is answered by hand; the bitmap becomes the loading view's
        // background, and the first remote frame for 21 detaches the loading view.
        assertEquals("http://a", ImageLoader.lastBitmapRequest.url)
        ImageLoader.lastBitmapRequest.deliver(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        idleFor(1)
        assertNotNull(loading.bgView!!.drawable)
        e.remoteFirstFrame("21", 4, 4)
        idleFor(1)
        assertNull(loading.parent)
        HiidoStatis.reports.clear()
        v.showUserInfoOnMic()
        // With user info shown, seat 1 shows name, age, zodiac ("/ Leo/" from 1990-08-10) and city
        // while its mic icon hides, and three reports carry room ch1 and other_uid 21; hiding
        // restores the mute icon.
        v.updateMultiMicStatus(arrayListOf(MicStatusBean(21, 1)))
        idle()
        val info = listOf(R.id.tv_user_name, R.id.tv_years, R.id.tv_zodiac, R.id.tv_city).map { text(1, it) }
        assertTrue(info.all { it.visibility == 0 } && text(0, R.id.tv_user_name).visibility != 0 && recIcon(1) == 0 && info[1].text.endsWith(" years"))
        assertEquals(listOf("Ann", "/ Leo/", "Paris"), listOf(info[0], info[2], info[3]).map { it.text.toString() })
        assertEquals(listOf("age_show", "constellation_show", "coord_show"), HiidoStatis.reports.map { it.get("function_id") })
        assertTrue(HiidoStatis.reports.all { it.get("room_id") == "ch1" && it.get("other_uid") == "21" })
        v.hideUserInfoOnMic()
        idleFor(1)
        assertTrue(info.none { it.visibility == 0 } && recIcon(1) == R.drawable.icon_mute_mic)
    }

    @Test
    fun miniLightLeaveStop() {
        seats()
        val w = v.getMultiLiveWatchView()!!
        val me = mic(0)
        val mini = FrameLayout(host.context)
        // After switching to the mini container and leaving only uid 20, the same watch view is
        // moved into mini, seat 0 keeps its view instance, the mic view is gone and the remote
        // view for 21 is released.
        v.updateMultiVideoMini(mini, true)
        v.updateMultipleVideo(arrayListOf(MicInfo(20, 0, true)))
        idle()
        assertSame(mini, w.parent)
        assertSame(me, mic(0))
        assertEquals(View.GONE, v.getMultiVideoMicView()!!.visibility)
        assertTrue(w.childCount == 1 && e.getRemoteVideoView("21") == null)
        // The first call uses default data, and the expected child count of 2 shows that only the
        // call with an svga name adds an animating SVGA view at index 1.
        v.showLightEffectView(MultiVideoLightItemData())
        v.showLightEffectView(MultiVideoLightItemData().apply { svgaName = "loading.svga" })
        idleFor(1)
        val light = mini.getChildAt(1) as SVGAImageView
        assertTrue(light.isAnimating && mini.childCount == 2)
        v.closeLightEffectView()
        // Stopping tears down the light, empties both containers and drops the watch, mic and
        // local video views.
        v.stopMultiVideo()
        idle()
        assertTrue(!light.isAnimating && mini.childCount == 0 && host.childCount == 0)
        assertNull(v.getMultiLiveWatchView() ?: v.getMultiVideoMicView() ?: e.localVideoView)
    }
}
