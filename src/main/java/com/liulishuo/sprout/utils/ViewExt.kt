package com.liulishuo.sprout.utils

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

/**
 * Sets a click listener that takes one tap per [intervalMs]: a second tap within the interval
 * (a double tap, an impatient child) is dropped, so an action such as opening a page or paying
 * runs once.
 */
fun View.setOnSingleClickListener(intervalMs: Long = 500L, action: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= intervalMs) {
            lastClick = now
            action(view)
        }
    }
}

/** Sets this view's margins in pixels; does nothing when its layout params have no margins. */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left, top, right, bottom)
    layoutParams = params
}
