package com.liulishuo.sprout.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.SwitchCompat

/**
 * An on/off switch of the setup screens. Its listener hears only the user's taps and drags: setting
 * [isChecked] from code (restoring a stored value, resetting to defaults) tells no one, so
 * restoring a setting does not store it again.
 */
class SwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.switchStyle
) : SwitchCompat(context, attrs, defStyleAttr) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(view: SwitchView?, isChecked: Boolean)
    }

    var onCheckedChangeListener: OnCheckedChangeListener? = null

    private var toggledInTouch = false

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        val wasChecked = isChecked
        toggledInTouch = false
        val handled = super.onTouchEvent(ev)
        if (isChecked != wasChecked && !toggledInTouch) {
            onCheckedChangeListener?.onCheckedChanged(this, isChecked)
        }
        return handled
    }

    override fun toggle() {
        super.toggle()
        toggledInTouch = true
        onCheckedChangeListener?.onCheckedChanged(this, isChecked)
    }
}
