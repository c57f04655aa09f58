/*
 * Shows a loading overlay for a voice room. showLoading attaches this view to the caller's
 * container, adds a centre-cropped background with a default drawable and a centred SVGA
 * animation, then requests the user's profile. When an avatar URL comes back, it is loaded as a
 * blurred, half-screen-width bitmap and set on the background on the main thread. hideLoading sets
 * the hide flag, detaches the view and stops the animation, and the flag stops a late avatar from
 * being applied after that.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.load.DecodeFormat
import com.opensource.svgaplayer.hago.SVGAImageView
import com.yy.appbase.extensions.getTAG
import com.yy.appbase.kvo.UserInfoKS
import com.yy.appbase.kvomodule.KvoModuleManager
import com.yy.appbase.kvomodule.module.UserInfoModule
import com.yy.appbase.service.callback.OnProfileCallback
import com.yy.base.env.RuntimeContext
import com.yy.base.imageloader.ImageLoader
import com.yy.base.imageloader.transform.BlurTransformation
import com.yy.base.imageloader.transform.YYCenterCrop
import com.yy.base.imageloader.view.RecycleImageView
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYRelativeLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.ResolutionUtils
import com.yy.base.utils.ScreenUtils
import com.yy.base.utils.StringUtils
import com.yy.framework.core.ui.svga.SvgaLoader
import com.yy.voice.R

/**
 * 语音房间加载view
 */
class LoadingView(ctx: Context) : YYRelativeLayout(ctx) {
    /**
     * Created by showLoading; holds the default drawable as its background and the blurred avatar
     * as its image on top of it.
     */
    var bgView : RecycleImageView? = null
    private var uid: Long = 0L
    private var svLoading: SVGAImageView? = null
    /**
     * Starts true, is false only between showLoading and hideLoading, and is read by the image
     * callback through isHide.
     */
    private var mHide = true

    companion object {
        const val TAG = "LoadingView"
    }

    fun showLoading(uid: Long, container: ViewGroup, params: ViewGroup.LayoutParams) {
        MLog.info(getTAG(this), "showLoading uid:$uid, c:$container, p:$params")
        this.uid = uid
        mHide = false
        container.addView(this, params)
        bgView = RecycleImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            this@LoadingView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
        }

        svLoading = SVGAImageView(context)
        // Fixed 60x34 dp box for the animation, centred in this layout.
        val lp = RelativeLayout.LayoutParams(ResolutionUtils.dip2Px(60F), ResolutionUtils.dip2Px(34F))
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        svLoading?.let { addView(it, lp) }
        // Asynchronous profile request; only the first returned user is used, and a null or empty
        // list or a failure leaves the default background in place.
        KvoModuleManager.getModule(UserInfoModule::class.java).getUserInfo(uid, object : OnProfileCallback {
            override fun onSuccess(id: Int, list: MutableList<UserInfoKS>?) {

                MLog.info(getTAG(this), "showLoading onResponse:${list?.size}")
                list?.firstOrNull()?.let {
                    loadImage(it.avatar)
                }
            }

            override fun onFail(id: Int, msg: String?, response: String?) {
                MLog.error(getTAG(this), "onFail uid:$uid, msg:$msg, rs:$response")
            }
        })
        svLoading?.let { SvgaLoader.load(it, "loading.svga", true) }
        // Default background stays visible unless a blurred avatar is later set as the image over
        // it.
        bgView?.setBackgroundResource(R.drawable.bg_live)

    }

    private fun loadImage(avatar: String) {
        MLog.info(getTAG(this), "loadImage:$avatar")
        // An empty avatar URL starts no request, so the default background remains.
        if (StringUtils.isEmpty(avatar)) {
            return
        }
        val w = ScreenUtils.getInstance().widthPixels
        // Decode size is half the screen width, square: a 1080 px wide screen gives 540x540,
        // centre-cropped and then blurred with radius 15; RGB_565 uses 2 bytes per pixel instead
        // of 4.
        val bitmapW = w / 2
        MLog.info(getTAG(this), "load blur snap image: $avatar")
        ImageLoader.withBitmap(context, avatar, object: ImageLoader.BitmapLoadListener {
            override fun onLoadFailed(e: Exception?) {
                MLog.info(getTAG(this), "onLoadFailed e:$e")
            }

            override fun onResourceReady(bitmap: Bitmap) {
                MLog.info(getTAG(this), "requestAvatar,[onResourceReady bitmap:$bitmap")
                YYTaskExecutor.postToMainThread(Runnable {
                    // The flag is checked when the posted task runs, so a hideLoading that happens
                    // between decode and this post still blocks the image.
                    if (!isHide()) {
                        bgView?.setImageDrawable(BitmapDrawable(context.resources, bitmap))
                    }
                })
            }
        })
            .setSize(bitmapW, bitmapW)
            .setDecodeFormat(DecodeFormat.PREFER_RGB_565)
            .setTransform(
                YYCenterCrop(),
                BlurTransformation(
                    15
                )
            )
            .load()
    }

    fun isHide() = mHide

    fun hideLoading() {
        MLog.info(getTAG(this), "hideLoading")
        // Set before detaching so pending image callbacks see the view as hidden.
        mHide = true
        val p = parent
        if (p is ViewGroup) {
            // A failing removeView is logged and swallowed, and rethrown only in a local build.
            try {
                p.removeView(this)
            } catch (e: Exception) {
                MLog.error("removeSelfFromParent", e)
                if (RuntimeContext.isLocalBuild()) {
                    throw e
                }
            }
        }
        svLoading?.stopAnimation()
    }
}
