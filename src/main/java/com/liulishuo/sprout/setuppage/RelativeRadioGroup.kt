package com.liulishuo.sprout.setuppage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RelativeLayout

/**
 * A RadioGroup whose buttons can be placed freely: a RelativeLayout that keeps one of its
 * RadioButtons (at any depth) checked at a time and reports the checked one. Used where choices
 * sit in a grid, e.g. the birth years of the child-info screen.
 */
class RelativeRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /** Hears the id of the newly checked button. */
    interface OnCheckedChangeListener {
        fun onCheckedChanged(group: RelativeRadioGroup?, checkedId: Int)
    }

    private var listener: OnCheckedChangeListener? = null
    private var updating = false

    /** The id of the checked button, or -1 when none is checked. */
    var checkedRadioButtonId: Int = View.NO_ID
        private set

    private val childListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (updating || !isChecked) return@OnCheckedChangeListener
        check(button.id)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    /** Checks the button with [id] and unchecks the others. */
    fun check(id: Int) {
        updating = true
        radioButtons(this).forEach { it.isChecked = it.id == id }
        updating = false
        if (checkedRadioButtonId != id) {
            checkedRadioButtonId = id
            listener?.onCheckedChanged(this, id)
        }
    }

    fun clearCheck() {
        updating = true
        radioButtons(this).forEach { it.isChecked = false }
        updating = false
        checkedRadioButtonId = View.NO_ID
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        radioButtons(child).forEach { button ->
            if (button.id == View.NO_ID) button.id = View.generateViewId()
            button.setOnCheckedChangeListener(childListener)
            if (button.isChecked) check(button.id)
        }
    }

    private fun radioButtons(view: View): List<RadioButton> = when (view) {
        is RadioButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { radioButtons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
