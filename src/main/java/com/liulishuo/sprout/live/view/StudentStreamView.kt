/*
 * Student tile that shows or hides its video, camera icon and bottom bar together. Its mic widget
 * is disabled, so a click handler set through setControlListener does not fire.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class StudentStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr) {
    init {
        volumeView.isEnabled = false
    }

    fun show() {
        textureView.visibility = View.VISIBLE
        cameraView.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
    }

    fun disable() {
        textureView.visibility = View.GONE
        cameraView.visibility = View.GONE
        bottomBar.visibility = View.GONE
    }
}
