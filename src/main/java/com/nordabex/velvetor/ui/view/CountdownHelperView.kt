package com.nordabex.velvetor.ui.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View

/**
 * View that runs a countdown tied to its window: starting a new countdown cancels the running
 * one, and a detach from the window (e.g. a recycled row) stops it.
 */
class CountdownHelperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var timer: CountDownTimer? = null

    /**
     * Calls [onTick] every [countDownInterval] ms for [millisInFuture] ms, then [onFinish].
     */
    fun startTimer(millisInFuture: Long, countDownInterval: Long, onTick: () -> Unit, onFinish: () -> Unit) {
        timer?.cancel()
        val tick = onTick
        val finish = onFinish
        timer = object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                tick()
            }

            override fun onFinish() {
                timer = null
                finish()
            }
        }.start()
    }

    override fun onDetachedFromWindow() {
        timer?.cancel()
        timer = null
        super.onDetachedFromWindow()
    }
}
