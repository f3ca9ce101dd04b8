/*
 * Frame layout holding one variation's content, with childName and isDefault read from XML
 * attributes so ABTestParentView can key and default its children.
 */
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
        // A missing name becomes empty.
        childName = a.getString(R.styleable.ABTestChildView_childName) ?: ""
        isDefault = a.getBoolean(R.styleable.ABTestChildView_isDefault, false)
        // Recycle only after both attributes have been read.
        a.recycle()
    }
}
