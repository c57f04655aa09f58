/*
 * Builds the seat's view tree once in init and afterwards only toggles the mic icon and the
 * avatar's visibility. The avatar arrives asynchronously from the user info service, so no image
 * shows until onUISuccess loads the first result. closeMic and speaking remember the last status
 * and the last speaking state, so the icon follows both: a forbidden or closed mic takes
 * precedence, otherwise speaking shows the speak icon.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context
import android.graphics.Outline
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.yy.appbase.kvo.UserInfoKS
import com.yy.appbase.service.IUserInfoService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.appbase.service.callback.OnKSProfileListCallback
import com.yy.base.imageloader.ImageLoader
import com.yy.base.imageloader.view.RecycleImageView
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.hiyo.channel.base.SeatStatusUtils
import com.yy.voice.R

/**
 * Round seat (MicViewFactory type 1): the user's avatar clipped to a circle, with a mic icon in the
 * bottom corner showing the muted/closed status or speaking. Laid out square by MicViewContainer.
 */
class RoundMicView : AbsMicView() {
    private lateinit var rootView: YYFrameLayout
    private lateinit var avatarView: RecycleImageView
    private lateinit var micView: RecycleImageView
    private var closeMic = false
    private var speaking = false

    override fun getView(): View = rootView

    override fun init(uid: Long, ctx: Context, handler: IMicViewEventHandler?) {
        super.init(uid, ctx, handler)
        rootView = YYFrameLayout(ctx)
        avatarView = RecycleImageView(ctx).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The outline is an oval matching the view's current size, so the square layout
            // MicViewContainer gives yields a circle.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }
        rootView.addView(avatarView, FrameLayout.LayoutParams(MATCH, MATCH))
        micView = RecycleImageView(ctx).apply { visibility = View.INVISIBLE }
        // This converts 16 dp to pixels, for example 48 at density 3.0.
        val size = (ctx.resources.displayMetrics.density * 16).toInt()
        rootView.addView(micView, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END))
        // A click reports this seat's uid to the handler. With a null handler nothing happens.
        rootView.setOnClickListener { handler?.onVideoClick(uid) }
        ServiceManagerProxy.getService(IUserInfoService::class.java)
            .requestUserInfoFromServer(uid, object : OnKSProfileListCallback() {
                override fun onUISuccess(userInfo: List<UserInfoKS>) {
                    userInfo.firstOrNull()?.let { ImageLoader.loadImage(avatarView, it.avatar) }
                }

                override fun onError(reason: String?, code: Long) {
                    MLog.error(TAG, "avatar of $uid failed: $reason, $code")
                }
            })
    }

    override fun updateMicStatus(status: Int) {
        // A status of -1 leaves both the icon and closeMic unchanged.
        if (status == -1) return
        val icon = when {
            SeatStatusUtils.isMicForbidden(status) -> R.drawable.icon_mute_mic
            SeatStatusUtils.isMicClose(status) -> R.drawable.icon_close_mic
            else -> null
        }
        closeMic = icon != null
        // When the mic reopens, the stored speaking state is replayed, so the speak icon returns
        // if the user is still talking.
        if (icon != null) showMicIcon(icon) else updateSpeaking(speaking)
    }

    /** A forbidden or closed mic keeps its icon; otherwise the speak icon shows while speaking. */
    override fun updateSpeaking(speak: Boolean) {
        speaking = speak
        if (closeMic) return
        if (speak) showMicIcon(R.drawable.icon_speak_mic) else micView.visibility = View.INVISIBLE
    }

    override fun showBg(showBg: Boolean) {
        // GONE removes the avatar from view, leaving only the mic icon when that is visible.
        avatarView.visibility = if (showBg) View.VISIBLE else View.GONE
    }

    /** Round seats carry no user info: MicViewContainer gives it to the video tiles only. */
    override fun showUserInfo() {}

    override fun hideUserInfo() {}

    private fun showMicIcon(res: Int) {
        micView.visibility = View.VISIBLE
        ImageLoader.loadImage(micView, res)
    }

    companion object {
        const val TAG = "RoundMicView"
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
    }
}
