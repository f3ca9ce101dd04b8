package com.liulishuo.sprout.setuppage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RelativeLayout

/**
 * A RelativeLayout whose RadioButtons (at any depth) form one choice group, as RadioGroup does for
 * its direct children in a line: the child-birthday page lays its year buttons out freely. Checking
 * one button unchecks the others; [checkedRadioButtonId] is the checked one's id, or -1.
 */
class RelativeRadioGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface OnCheckedChangeListener {
        fun onCheckedChanged(group: RelativeRadioGroup?, checkedId: Int)
    }

    var checkedRadioButtonId: Int = View.NO_ID
        private set

    private var listener: OnCheckedChangeListener? = null
    private var updating = false

    private val childListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (updating || !isChecked) return@OnCheckedChangeListener
        setChecked(button.id)
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    /** Checks the button with [id] (and unchecks the others); -1 clears the choice. */
    fun check(id: Int) {
        if (id == checkedRadioButtonId) return
        setChecked(id)
    }

    fun clearCheck() = check(View.NO_ID)

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        child?.let { attach(it) }
    }

    private fun attach(view: View) {
        when (view) {
            is RadioButton -> {
                if (view.id == View.NO_ID) view.id = View.generateViewId()
                view.setOnCheckedChangeListener(childListener)
                if (view.isChecked) setChecked(view.id)
            }
            is ViewGroup -> for (i in 0 until view.childCount) attach(view.getChildAt(i))
        }
    }

    private fun setChecked(id: Int) {
        updating = true
        radioButtons(this).forEach { it.isChecked = it.id == id && id != View.NO_ID }
        updating = false
        checkedRadioButtonId = id
        listener?.onCheckedChanged(this, id)
    }

    private fun radioButtons(group: ViewGroup): List<RadioButton> {
        val out = ArrayList<RadioButton>()
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is RadioButton -> out.add(child)
                is ViewGroup -> out.addAll(radioButtons(child))
            }
        }
        return out
    }
}
