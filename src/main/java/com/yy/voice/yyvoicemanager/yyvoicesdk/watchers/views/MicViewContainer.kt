/*
 * Positions per-user mic views over a video area: rectangular views at video positions and round
 * views at mic positions, both keyed by uid. updateAllMicView rebuilds all children from two
 * position lists and reuses the view each uid had in the previous rebuild, taken from the history
 * maps. updateMultiMicStatus and updateUserSpeaking push state to the current views, and
 * micStatusMap keeps each uid's last status so views built later start with it. initHandler should
 * run before updateAllMicView, because the handler only reaches views as they are created.
 */
package com.yy.voice.yyvoicemanager.yyvoicesdk.watchers.views

import android.content.Context
import android.widget.FrameLayout

import com.yy.appbase.account.AccountUtil
import com.yy.appbase.extensions.removeSelfFromParent
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.utils.LanguageUtils
import com.yy.base.utils.ResolutionUtils
import com.yy.hiyo.voice.base.bean.MicStatusBean
import com.yy.hiyo.voice.base.bean.VideoPositionWrapper

/**
 * Mic视图容器
 */
class MicViewContainer(context: Context?) : YYFrameLayout(context) {

    companion object {
        const val TAG = "MicViewContainer"
        private val SCREEN_WIDTH = ResolutionUtils.getScreenWidth(RuntimeContext.sApplicationContext)
    }

    /**
     * Last mic status per uid; never cleared, so a uid's status survives rebuilds and is applied
     * when its view is added again.
     */
    private val micStatusMap = mutableMapOf<Long, Int>()
    /**
     * The history maps hold the views of the last rebuild for reuse, and the current maps hold the
     * views shown now.
     */
    private val historyRoundViews = mutableMapOf<Long, IMicView>()
    private val currentRoundViews = mutableMapOf<Long, IMicView>()
    private val historyRecViews = mutableMapOf<Long, IMicView>()
    private val currentRecViews = mutableMapOf<Long, IMicView>()

    private var mMicHandler: IMicViewEventHandler? = null
    private var showUserInfo = false

    fun initHandler(handler: IMicViewEventHandler?) {
        mMicHandler = handler
    }

    fun updateMultiMicStatus(micStatus: ArrayList<MicStatusBean>) {
        MLog.info(TAG, "updateMultiMicStatus micStatus.size:${micStatus.size}")
        // Views that don't exist yet get the status later from micStatusMap.
        micStatus.forEach {
            micStatusMap[it.uid] = it.status

            val roundView = currentRoundViews[it.uid]
            roundView?.updateMicStatus(it.status)

            val recView = currentRecViews[it.uid]
            recView?.updateMicStatus(it.status)
        }
    }

    fun updateAllMicView(videoLayoutParams: ArrayList<VideoPositionWrapper>, mic: ArrayList<VideoPositionWrapper>) {
        MLog.info(TAG,
            "updateAllMicView videoLayoutParams.size:${videoLayoutParams.size}  mic.size:${mic.size}")
        // History is replaced with the current set after each rebuild, so with previous uids {1,2}
        // and new uids {2,3}, uid 2 keeps its view, uid 3 gets a new one, and uid 1's view is
        // dropped.
        removeAllViews()
        currentRecViews.clear()
        videoLayoutParams.forEach { videoModel ->
            addRecView(videoModel)
        }
        historyRecViews.clear()
        historyRecViews.putAll(currentRecViews)

        currentRoundViews.clear()
        mic.forEach { micModel ->
            addRoundView(micModel)
        }
        historyRoundViews.clear()
        historyRoundViews.putAll(currentRoundViews)
    }

    fun updateUserSpeaking(newVolumeDate: HashMap<Long, Int>) {
        newVolumeDate.forEach{
            // Only a value of 1 counts as speaking; any other value turns speaking off.
            val isSpeaking = (it.value == 1)
            currentRoundViews[it.key]?.updateSpeaking(isSpeaking)
            currentRecViews[it.key]?.updateSpeaking(isSpeaking)
        }
    }

    private fun addRecView(bean: VideoPositionWrapper) {
        var recView: IMicView
        if (historyRecViews.containsKey(bean.uid) && historyRecViews[bean.uid] != null) {
            recView = historyRecViews[bean.uid]!!
            MLog.debug(TAG, "addRecView historyRecViews uid:${bean.uid}")
        } else {
            recView = MicViewFactory.getTypeMicView(0, context, bean.uid, mMicHandler)
            MLog.debug(TAG, "addRecView uid:${bean.uid}")
        }

        // Detached first, because a reused view may still have a parent and addView would then
        // throw.
        recView.view.removeSelfFromParent()
        addView(recView.view)
        historyRecViews[bean.uid] = recView
        currentRecViews[bean.uid] = recView

        // Positioning is applied only when the view's params are of this container's LayoutParams
        // type; addView gives such params to a view that had none.
        if (recView.view.layoutParams is LayoutParams) {
            val params = LayoutParams(bean.width, bean.height)
            params.setMargins(bean.x, bean.y, 0,0)
            // x is kept from the start edge, so in a right-to-left layout the tile mirrors with
            // its video instead of falling to the right edge.
            params.marginStart = bean.x
            recView.view.layoutParams = params

            if (micStatusMap.containsKey(bean.uid)) {
                micStatusMap[bean.uid]?.let { recView.updateMicStatus(it) }
            }

            // state 3: the seat is shown with its background
            recView.showBg(bean.mState == 3)
        }

        // The signed-in user's own rectangular view never shows user info.
        if (showUserInfo && bean.uid != AccountUtil.getUid()) {
            recView.showUserInfo()
        } else {
            recView.hideUserInfo()
        }
    }

    private fun addRoundView(bean: VideoPositionWrapper) {
        var roundView: IMicView
        if (historyRoundViews.containsKey(bean.uid) && historyRoundViews[bean.uid] != null) {
            roundView = historyRoundViews[bean.uid]!!
            MLog.debug(TAG, "addRoundView historyRecViews uid:${bean.uid}")
        } else {
            roundView = MicViewFactory.getTypeMicView(MicViewFactory.TYPE_ROUND, context, bean.uid, mMicHandler)
            MLog.debug(TAG, "addRoundView uid:${bean.uid}")
        }

        roundView.view.removeSelfFromParent()
        addView(roundView.view)
        historyRoundViews[bean.uid] = roundView
        currentRoundViews[bean.uid] = roundView

        if (roundView.view.layoutParams is LayoutParams) {
            // Round views are square, using the width for both sides: width 120 and height 90 give
            // 120x120.
            val params = FrameLayout.LayoutParams(bean.width, bean.width)
            // With the default top-start gravity, an RTL layout pins the view to the right, so x
            // becomes the right margin and mirrors the position.
            if (LanguageUtils.isRtl()) {
                params.setMargins(0, bean.y, bean.x, 0);
                MLog.debug(TAG, "addRoundView isRtl x:${bean.x} y${bean.y}")
            } else {
                params.setMargins(bean.x, bean.y, 0, 0)
                MLog.debug(TAG, "addRoundView isNoRtl x:${bean.x} y${bean.y}")
            }
            roundView.view.layoutParams = params

            // Round views get cached mic status but no background or user-info handling.
            if (micStatusMap.containsKey(bean.uid)) {
                micStatusMap[bean.uid]?.let { roundView.updateMicStatus(it) }
            }
        }
    }

    fun showUserInfoOnMic() {
        // The flag also makes views added by later rebuilds show user info.
        showUserInfo = true
        currentRecViews.entries.forEach {
            if (it.key != AccountUtil.getUid()) {
                it.value.showUserInfo()
            }
        }
    }

    fun hideUserInfoOnMic() {
        showUserInfo = false
        // Unlike showing, hiding also covers the signed-in user's view.
        currentRecViews.entries.forEach {
            it.value.hideUserInfo()
        }
    }

    fun destroyHandler() {
        // Views created after this call get a null handler from the factory.
        mMicHandler = null
    }

}
