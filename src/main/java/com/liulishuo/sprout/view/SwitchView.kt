package com.liulishuo.sprout.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * An on/off switch of the setup screens. Its listener hears only the user's taps: setting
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

    override fun toggle() {
        super.toggle()
        onCheckedChangeListener?.onCheckedChanged(this, isChecked)
    }
}
