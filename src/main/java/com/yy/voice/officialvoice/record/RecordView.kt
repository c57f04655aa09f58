/*
 * Press-and-hold voice recording overlay. A press inside the record rect, which the callback
 * supplies, shows the timer bubble and starts recording. Dragging left moves the bubble, and
 * moving past the screen's middle switches it to the cancel look. On release the recording is
 * finished or cancelled. setViewCallback must be called before recording can start; without a
 * callback, each start shows a toast and resets. isCanceling and the container's visibility block
 * new presses until resetAll's posted runnable hides the overlay and restores the bubble.
 */
package com.yy.voice.officialvoice.record

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.VibrationEffect
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import com.yy.base.env.RuntimeContext
import com.yy.base.logger.MLog
import com.yy.base.memoryrecycle.views.YYFrameLayout
import com.yy.base.taskexecutor.YYTaskExecutor
import com.yy.base.utils.ResolutionUtils
import com.yy.base.utils.ResourceUtils
import com.yy.base.utils.StringUtils
import com.yy.base.utils.SystemServiceUtils
import com.yy.base.utils.ToastUtils
import com.yy.framework.core.ui.svga.SvgaLoader
import com.yy.hiyo.voice.base.offlinevoice.VoiceScene
import com.yy.voice.R
import kotlinx.android.synthetic.main.voice_chat_record.view.*

class RecordView constructor(context: Context?, scene : VoiceScene):YYFrameLayout(context) {
    private val TAG = "RecordView"
    // Horizontal centre of the timer bubble, measured after layout in startUI. Together with
    // endMove, the bubble's width, it bounds the drag range.
    private var startMove = 0f
    private var endMove = 0f
    // Half the screen width in pixels, compared with rawX. A release left of it cancels the
    // recording.
    private var changePosition = 0

    private var lastState : Boolean? = null //最后的状态 : true/cancel, false/recording

    // True from cancel() until the posted reset runs. While set, moves are ignored and downs start
    // nothing.
    private var isCanceling = false
    private var needCancel = false

    // Time of the press, used to reject recordings shorter than one second.
    private var startTime = 0L
    // Time of the last release, used to keep a new start at least one second after it.
    private var actionUpTime = 0L

    private var isEnable = true
    private var disableTips = ""

    private var scene: VoiceScene = VoiceScene.CHANNEL

    private var mViewCallback: IRecordViewCallback? = null

    init {
        create()
        this.scene = scene
    }

    private fun create(){
        LayoutInflater.from(context).inflate(R.layout.voice_chat_record, this, true)
        changePosition = ResolutionUtils.getScreenWidth(context.applicationContext) / 2

        // The listener only logs. Setting it also marks the view clickable.
        setOnClickListener {
            MLog.debug(TAG, "setOnClickListener")
        }
    }

    fun setBarHeight(barHeight: Int) {
        // The background only grows. For example, barHeight 100 sets a height of 98, while values
        // not above the minimum height change nothing.
        if (barHeight > barBg.minimumHeight) {
            barBg.layoutParams.height = barHeight - 2
            barBg.requestLayout()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Raw screen coordinates, so the callback's rect and changePosition must also be in screen
        // pixels.
        val x = event?.rawX?.toInt() ?: 0
        val y = event?.rawY?.toInt() ?: 0

        var intercept = false
        when(event?.action){
            MotionEvent.ACTION_DOWN ->{
                // While the overlay is showing, during recording or the cancel animation, the
                // press is consumed and nothing new starts.
                if (container.visibility == View.VISIBLE) {
                    return true
                }

                val rect = getRecordRect()
                // Only the down's return value matters. Returning false for a press outside the
                // rect means the rest of that gesture never reaches this view.
                intercept = rect.contains(x, y)
                MLog.debug(TAG, "ACTION_DOWN x: $x, y: $y, rect: $rect, isCanceling: $isCanceling," +
                        "intercept: $intercept")
                if (intercept) {
                    var callback : IRecordViewCallback? = mViewCallback
                    mViewCallback?.let{
                        // canRecord overrides any value from setViewCallback or setEnable on each
                        // press.
                        isEnable = it.canRecord()
                    }

                    if (!isEnable) {
                        // Non-empty disableTips, or no callback, shows disableTips. Otherwise an
                        // open mic shows the mic tip, and anything else falls back to disableTips.
                        if (!StringUtils.isEmpty(disableTips) || callback == null) {
                            ToastUtils.showToast(RuntimeContext.sApplicationContext, disableTips, 0)
                        } else if (callback.isOpenMic()) {
                            ToastUtils.showToast(
                                RuntimeContext.sApplicationContext,
                                ResourceUtils.getString(R.string.tips_mic_open_can_not_record),
                                0
                            )
                        } else {
                            ToastUtils.showToast(RuntimeContext.sApplicationContext, disableTips, 0)
                        }
                    } else if (!isCanceling) {
                        val dif = System.currentTimeMillis() - actionUpTime
                        MLog.debug(TAG, "ACTION_DOWN $dif")
                        startUI()

                        // Example: a release 400 ms ago gives dif 400. The UI appears now, and
                        // recording starts 600 ms later unless the finger lifts first.
                        if (dif < 1000) {
                            YYTaskExecutor.postToMainThread(delayStartTask, 1000 - dif)
                        } else {
                            startRecord()
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE ->{
                MLog.debug(TAG, "ACTION_MOVE x: $x, startMove: $startMove, isEnable: $isEnable")
                if (isEnable && !isCanceling) {
                    // Only x strictly between endMove and startMove moves the bubble. For example,
                    // startMove 500 and x 300 give translationX −200.
                    if (x < startMove && x > endMove) {
                        moveTimer(x - startMove)
                        // Moving back right of the middle clears the cancel state again.
                        needCancel = x < changePosition
                        changeState(needCancel)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->{
                MLog.debug(TAG, "ACTION_UP x: $x, startMove: $startMove, isEnable: $isEnable")
                if (isEnable) {
                    // A release during the delay drops the pending start. finishRecord then sees
                    // under one second and cancels.
                    YYTaskExecutor.removeTask(delayStartTask)
                    actionUpTime = System.currentTimeMillis()
                    // A gesture taken away by a parent or the system cancels the recording.
                    if (needCancel || event.action == MotionEvent.ACTION_CANCEL) {
                        cancel()
                    } else {
                        finishRecord()
                    }
                }
            }
        }
        return intercept
    }
    fun setViewCallback(viewCallback : IRecordViewCallback){
        mViewCallback = viewCallback
        // An open mic disables recording until the next press asks canRecord.
        isEnable = !viewCallback.isOpenMic()
    }

    fun updateTime(time : Long){
        // Takes seconds. For example, 75 shows "1:15".
        timerText.text = StringUtils.format("%d:%02d", time / 60, time % 60)
    }

    fun setEnable(enable : Boolean, disableTips : String){
        MLog.debug(TAG, "setEnable enable: $enable, disableTips: $disableTips")
        isEnable = enable
        this.disableTips = disableTips
    }

    private val delayStartTask = Runnable {
        startRecord()
    }

    private fun startRecord() {
        val callback = mViewCallback
        // A false return, or no callback, shows the tip and hides the overlay.
        if (callback != null && callback.startRecord()) {
            startVibrator()
        } else {
            ToastUtils.showToast(RuntimeContext.sApplicationContext, ResourceUtils.getString(R.string.tips_record_open), 0)
            resetAll()
        }
    }

    private fun startUI(){
        container.visibility = View.VISIBLE

        changeState(false)
        // Posted because the container has just become visible, and the bubble's size and position
        // are only known after layout.
        timerContent.post {
            startMove = timerContent.x + timerContent.measuredWidth / 2
            endMove = timerContent.measuredWidth.toFloat()
        }
        startTime = System.currentTimeMillis()
        updateTime(0)
    }

    private fun moveTimer(offset: Float){
        MLog.debug(TAG, "moveTimer offset: $offset")
        timerContent.translationX = offset
    }

    private fun changeState(cancel : Boolean){
        // Repeated moves in the same state skip reloading drawables and restarting the wave
        // animation.
        if (lastState != null && lastState == cancel) {
            return
        }
        lastState = cancel
        if (cancel) {
            timerContent.setBackgroundResource(R.drawable.record_timer_cancel_bg)
            deleteIcon.setImageResource(R.drawable.input_voice_delete_cancel)
            if (scene == VoiceScene.CHANNEL) {
                recordIcon.setImageResource(R.drawable.input_record_icon_disable)
            } else {
                recordIcon.setImageResource(R.drawable.input_record_icon_disable_im)
            }
            timerIcon.visibility = View.VISIBLE
            timerSvga.visibility = View.GONE
        } else {
            timerContent.setBackgroundResource(R.drawable.record_timer_bg)
            deleteIcon.setImageResource(R.drawable.input_voice_delete_icon)
            recordIcon.setImageResource(R.drawable.input_record_icon_pressed)
            if (scene == VoiceScene.CHANNEL) {
                recordIcon.setImageResource(R.drawable.input_record_icon_pressed)
            } else {
                recordIcon.setImageResource(R.drawable.input_record_icon_pressed_im)
            }
            timerIcon.visibility = View.GONE
            timerSvga.visibility = View.VISIBLE
            // The wave animation loops while recording.
            SvgaLoader.load(timerSvga, "record_wave.svga", true)
        }
    }

    private fun cancel(){
        isCanceling = true
        // The recording is cancelled at once, before the 300 ms animation. The reset waits for the
        // animation's end.
        mViewCallback?.cancelRecord(false)
        hideAnimator().run{
            addListener(object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator?) {
                    resetAll()
                }
            })
            start()
        }
    }

    private fun hideAnimator() : AnimatorSet{
        // Flies the bubble toward the delete icon, relative to its resting centre, while scaling
        // it to zero.
        val moveAnimX = ObjectAnimator.ofFloat(timerContent, "translationX", timerContent.translationX,
            deleteIcon.x + deleteIcon.measuredWidth / 2 - startMove)
        val moveAnimY = ObjectAnimator.ofFloat(timerContent, "translationY", timerContent.translationY,
            deleteIcon.y - timerContent.y)
        val scaleXAnim = ObjectAnimator.ofFloat(timerContent, "scaleX", 1f, 0f)
        val scaleYAnim = ObjectAnimator.ofFloat(timerContent, "scaleY", 1f, 0f)

        val set = AnimatorSet()
        set.playTogether(moveAnimX, moveAnimY, scaleXAnim, scaleYAnim)
        set.duration = 300
        return set
    }

    private fun finishRecord(){
        // The duration is measured from the press, so the delayed-start wait counts toward it.
        if(System.currentTimeMillis() - startTime < 1000){
            mViewCallback?.cancelRecord(false)
            ToastUtils.showToast(RuntimeContext.sApplicationContext, ResourceUtils.getString(R.string.tips_record_open), 0)
        }else{
            mViewCallback?.finishRecord()
        }
        resetAll()
    }

    fun resetAll(){
        // Posted to the main thread so the reset runs after the current touch or animation
        // callback. isCanceling stays true until then.
        YYTaskExecutor.postToMainThread(Runnable {
            isCanceling = false
            needCancel = false
            container.visibility = View.GONE
            resetTimer()
        })
    }

    private fun getRecordRect(): Rect{
        // Without a callback the empty rect contains no point, so every press is ignored.
        return mViewCallback?.getRecordIconRect() ?: Rect()
    }

    @SuppressLint("MissingPermission")
    private fun startVibrator(){
        val vibrator = SystemServiceUtils.getVibrator(context)
        vibrator?.run{
            val VIBRATE_TIME = 150L  //震动时长设置为150ms
            // API 26 and later use VibrationEffect; older versions use the duration-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrationEffect = VibrationEffect.createOneShot(VIBRATE_TIME,VibrationEffect.DEFAULT_AMPLITUDE)
                vibrate(vibrationEffect)
            } else {
                vibrate(VIBRATE_TIME)
            }
        }
    }

    private fun resetTimer(){
        // Undoes both moveTimer and the hide animation, so the next startUI begins from rest.
        timerContent.run {
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
    }
}
