/*
 * A text view that redraws its text on the main thread at a fixed interval, using a supplied
 * formatter. setAutoRefreshText cancels pending updates, shows the formatted text at once, then
 * starts a chain in which each update posts the next. Detaching stops the chain, and attaching
 * restarts it with the last task.
 */
package com.liulishuo.sprout.homepage.home.live_entry

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TimeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val handler = Handler(Looper.getMainLooper())
    private var timerTask: RefreshTask? = null

    fun setAutoRefreshText(refreshTask: RefreshTask) {
        reset()
        text = refreshTask.format()
        timerTask = refreshTask
        postUpdate()
    }

    private fun postUpdate() {
        timerTask?.let {
            handler.postDelayed(
                {
                    text = it.format()
                    postUpdate()
                },
                it.intervalInMills
            )
        }
    }

    fun reset() {
        // Null removes every callback on this view's own handler, which cuts the chain while
        // keeping the task.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Cleared first so that attaching again never runs two chains at once.
        reset()
        postUpdate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        reset()
    }

    /**
     * intervalInMills is the delay in milliseconds between refreshes. The first text is set
     * immediately.
     */
    data class RefreshTask(val intervalInMills: Long, val format: () -> String) {

    }

}
