/*
 * Holds one ABTestChildView per variation and hides them all after inflation. Each child gets a
 * callback that makes it visible again. setABTestClient must be called after inflation and before
 * start, which runs the test, and detaching from the window cancels it.
 */
package com.liulishuo.sprout.abtest.abtestbase

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.liulishuo.sprout.R

class ABTestParentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val childViews = HashMap<String, ABTestChildView>()
    private val callbacks =  mutableListOf<OnABChoiceCallBack>()
    private var testName: String = ""
    private lateinit var default:String
    private var currentTest: IABTest? = null
    init {
        if (attrs != null) {
            val a = getContext().obtainStyledAttributes(attrs, R.styleable.ABTestParentView)
            testName = a.getString(R.styleable.ABTestParentView_testName) ?: ""
            a.recycle()
        }
    }
    override fun onFinishInflate() {
        super.onFinishInflate()
        initData()
    }


    private fun initData() {
        for (i in 0 until childCount) {
            // Every direct child must be an ABTestChildView or this cast throws. A repeated name
            // replaces the earlier map entry, yet each child still gets its own callback.
            val view = getChildAt(i) as ABTestChildView
            childViews[view.childName] = view
            view.visibility = View.GONE
            callbacks.add(object : OnABChoiceCallBack(view.childName) {
                override fun resolveValue() {
                    view.visibility = View.VISIBLE
                }
            })
            if (view.isDefault) {
                default = view.childName
            }
        }
    }


    fun setABTestClient(abTestFactory: ABTestFactory) {
        // default is lateinit and is set only by a child with isDefault, so this throws if there
        // is none. If several children are marked, the last one wins.
        currentTest = abTestFactory.create(testName, default, callbacks.toTypedArray())
    }

    fun start(){
        // Throws NullPointerException if setABTestClient has not run first.
        currentTest!!.doIt()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        currentTest?.cancel()
    }
}
