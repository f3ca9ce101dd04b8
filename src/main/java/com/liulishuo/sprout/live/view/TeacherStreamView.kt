/*
 * Teacher tile whose camera icon is hidden and whose mic widget is disabled from construction.
 * Here show and disable toggle only the texture and the bottom bar, and control clicks are never
 * wired.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class TeacherStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr) {
    init {
        cameraView.visibility = View.GONE
        volumeView.isEnabled = false
    }


    fun show() {
        textureView.visibility = View.VISIBLE
        bottomBar.visibility = View.VISIBLE
    }

    fun disable() {
        textureView.visibility = View.GONE
        bottomBar.visibility = View.GONE
    }

    /**
     * Left empty, so no camera or mic click ever reaches the listener.
     */
    override fun setControlListener(controlListener: ControlListener) {
    }

    /**
     * Weak is passed to the base as Online, and Online and Offline pass through unchanged.
     */
    override fun setNetworkQuality(networkWorkQuality: NetworkWorkQuality) {
        // 教师端没有信息弱的表现
        super.setNetworkQuality(if (networkWorkQuality == NetworkWorkQuality.Weak) NetworkWorkQuality.Online else networkWorkQuality)
    }
}
