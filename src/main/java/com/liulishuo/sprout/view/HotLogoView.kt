package com.liulishuo.sprout.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The frame around the app's logo on the login screens. [bind] passes the start-up flag the login
 * screens are given (GlobalConstants.updateRequired) to the frame's activated state, which the
 * logo's drawables may follow.
 */
class HotLogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun bind(updateRequired: Boolean) {
        isActivated = updateRequired
    }
}
