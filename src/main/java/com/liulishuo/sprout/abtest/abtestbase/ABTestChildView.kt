package com.liulishuo.sprout.abtest.abtestbase

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.liulishuo.sprout.R

internal class ABTestChildView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var childName: String = ""
    var isDefault = false

    init {
        val a = getContext().obtainStyledAttributes(attrs, R.styleable.ABTestChildView)
        // Index 0 holds the child name, 1 the default flag; a missing name becomes empty.
        childName = a.getString(0) ?: ""
        isDefault = a.getBoolean(1, false)
        a.recycle()
    }
}
