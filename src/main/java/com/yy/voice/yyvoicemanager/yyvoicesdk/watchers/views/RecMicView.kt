/*
 * Renders one seat tile for a uid in a multi-video room. init inflates the layout, fetches the
 * profile for the nickname and avatar, and forwards taps to the handler. Two modes share the
 * iv_mic icon: the default mode shows the name plus a mic-state icon driven by updateMicStatus and
 * updateSpeaking. showUserInfo instead shows age, zodiac and city from a fresh fetch and hides the
 * icon. micStatus, closeMic and showUserInfoView carry state across these calls, and init must run
 * first because mView is lateinit.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.yy.appbase.kvo.UserInfoKS
import com.yy.appbase.service.IUserInfoService
import com.yy.appbase.service.ServiceManagerProxy
import com.yy.appbase.service.callback.OnKSProfileListCallback
import com.yy.appbase.util.ZodiacUtils
import com.yy.base.imageloader.ImageLoader
import com.yy.base.imageloader.view.RecycleImageView
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYTextView
import com.yy.base.utils.DateUtils
import com.yy.base.utils.ResourceUtils
import com.yy.hiyo.channel.base.SeatStatusUtils
import com.yy.voice.R
import com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.utils.MultiVideoEventReport

class RecMicView : AbsMicView() {
    /**
     * True after the last applied status was forbidden or closed, so updateSpeaking leaves the
     * mute or close icon in place.
     */
    var closeMic = false
    var showUserInfoView = false
    /**
     * -1 means no status has arrived yet; updateMicStatus ignores -1, so the replay in
     * hideUserInfo does nothing before the first real status.
     */
    var micStatus = -1
    lateinit var mView: View

    override fun getView(): View {
        return mView
    }

    override fun init(uid: Long, ctx: Context, handler: IMicViewEventHandler?) {
        super.init(uid, ctx, handler)
        // Inflated without a parent; whoever calls getView attaches it.
        mView = View.inflate(context, R.layout.layout_rec_mic_view, null)
        ServiceManagerProxy.getService(IUserInfoService::class.java)
            .requestUserInfoFromServer(uid, object : OnKSProfileListCallback() {
            override fun onUISuccess(userInfo: List<UserInfoKS>) {
                MLog.info(TAG, "onUISuccess")
                // Only the first entry of the result list is read.
                MLog.info(TAG, "userInfo nick " + userInfo[0].nick)
                mView.findViewById<YYTextView>(R.id.tv_name).text = userInfo[0].nick
                ImageLoader.loadImage(mView.findViewById<ImageView>(R.id.ivAvatar), userInfo[0].avatar)
            }

            override fun onError(reason: String?, code: Long) {
                MLog.error(TAG, "onError $reason, $code")
            }
        })
        // A tap anywhere on the tile reports this uid; with a null handler, taps do nothing.
        mView.setOnClickListener {
            handler?.onVideoClick(uid)
        }
    }

    override fun showUserInfo() {
        showUserInfoView = true
        // The profile arrives asynchronously, so these fields become visible now and are filled
        // when the callback runs. tv_city is shown or hidden only in that callback.
        setUserInfo()
        mView.findViewById<YYTextView>(R.id.tv_user_name).visibility = View.VISIBLE
        mView.findViewById<YYTextView>(R.id.tv_years).visibility = View.VISIBLE
        mView.findViewById<YYTextView>(R.id.tv_zodiac).visibility = View.VISIBLE
        mView.findViewById<YYTextView>(R.id.tv_name).visibility = View.GONE

        // While showUserInfoView is true, updateMicStatus and updateSpeaking skip all icon
        // changes, so the icon stays hidden.
        mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.GONE
    }

    override fun hideUserInfo() {
        showUserInfoView = false
        mView.findViewById<YYTextView>(R.id.tv_user_name).visibility = View.GONE
        mView.findViewById<YYTextView>(R.id.tv_years).visibility = View.GONE
        mView.findViewById<YYTextView>(R.id.tv_zodiac).visibility = View.GONE
        mView.findViewById<YYTextView>(R.id.tv_city).visibility = View.GONE
        mView.findViewById<YYTextView>(R.id.tv_name).visibility = View.VISIBLE
        mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.VISIBLE
        // Mic updates made during info mode only stored micStatus. For example, a close status
        // received then is applied here and loads icon_close_mic.
        updateMicStatus(micStatus)
    }

    override fun updateMicStatus(status: Int) {
        if (status == -1) {
            return
        }
        // Saved before the info-mode check so a later hideUserInfo can replay it.
        micStatus = status
        if (showUserInfoView) {
            return
        }
        when {
            // Forbidden is tested before closed, so a status matching both shows the mute icon.
            SeatStatusUtils.isMicForbidden(status) -> {
                closeMic = true
                mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.VISIBLE
                ImageLoader.loadImage(
                    mView.findViewById<ImageView>(R.id.iv_mic),
                    R.drawable.icon_mute_mic
                )
            }
            SeatStatusUtils.isMicClose(status) -> {
                closeMic = true
                mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.VISIBLE
                ImageLoader.loadImage(
                    mView.findViewById<ImageView>(R.id.iv_mic),
                    R.drawable.icon_close_mic
                )
            }
            else -> {
                closeMic = false
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.INVISIBLE
            }
        }
    }

    override fun updateSpeaking(speak: Boolean) {
        // A closed or forbidden mic keeps its icon even while speech is reported.
        if (closeMic) {
            return
        }
        if (showUserInfoView) {
            return
        }
        if (speak) {
            mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.VISIBLE
            ImageLoader.loadImage(
                mView.findViewById<ImageView>(R.id.iv_mic),
                R.drawable.icon_speak_mic
            )
        } else {
            mView.findViewById<RecycleImageView>(R.id.iv_mic).visibility = View.INVISIBLE
        }
    }

    /**
     * Only the avatar image is toggled; name and mic views are untouched.
     */
    override fun showBg(showBg: Boolean) {
        if (showBg) {
            mView.findViewById<RecycleImageView>(R.id.ivAvatar).visibility = View.VISIBLE
        } else {
            mView.findViewById<RecycleImageView>(R.id.ivAvatar).visibility = View.GONE
        }
    }

    private fun setUserInfo() {
        ServiceManagerProxy.getService(IUserInfoService::class.java)
            .requestUserInfoFromServer(getUid(), object : OnKSProfileListCallback() {
            override fun onUISuccess(userInfo: List<UserInfoKS>) {
                MLog.info(TAG, "onUISuccess")
                MLog.info(
                    TAG, "onUISuccess zodiac:${ZodiacUtils.getZodiac(userInfo[0].birthday)}" +
                            " city:${userInfo[0].lastLoginLocation}"
                )
                mView.findViewById<YYTextView>(R.id.tv_user_name).text = userInfo[0].nick
                // The age computed from the birthday is inserted into the localized year format
                // string.
                mView.findViewById<YYTextView>(R.id.tv_years).text =
                    String.format(
                        ResourceUtils.getString(R.string.channel_multivideo_userinfo_year),
                        DateUtils.getAge(userInfo[0].birthday)
                    )
                // A trailing separator is only shown when a city follows
                mView.findViewById<YYTextView>(R.id.tv_zodiac).text =
                    String.format(
                        "/ %s",
                        ZodiacUtils.getZodiac(userInfo[0].birthday)
                    ) + if (TextUtils.isEmpty(userInfo[0].lastLoginLocation)) "" else "/"

                // With an empty location, the zodiac text has no trailing slash and the city is
                // hidden. With a location, the zodiac ends in "/" and the city text follows.
                if (TextUtils.isEmpty(userInfo[0].lastLoginLocation)) {
                    mView.findViewById<YYTextView>(R.id.tv_city).visibility = View.GONE
                } else {
                    mView.findViewById<YYTextView>(R.id.tv_city).visibility = View.VISIBLE
                    mView.findViewById<YYTextView>(R.id.tv_city).text = userInfo[0].lastLoginLocation
                }
                // The age, constellation and location show events fire only after a successful
                // fill, once per showUserInfo call.
                socialElementsShowReport()
            }

            override fun onError(reason: String?, code: Long) {
                // With no info to show, the tile goes back to its name.
                hideUserInfo()
            }

        })
    }

    private fun socialElementsShowReport() {
        // With no handler or no channel id, an empty string is sent as the channel.
        MultiVideoEventReport.socialElementsAgeShowReport(handler?.channelId ?: "", getUid())
        MultiVideoEventReport.socialElementsConstellationShowReport(
            handler?.channelId ?: "",
            getUid()
        )
        MultiVideoEventReport.socialElementsCoordShowReport(handler?.channelId ?: "", getUid())
    }

    companion object {
        const val TAG = "RecMicView"
    }
}
