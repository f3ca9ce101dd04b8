/*
 * A FrameLayout that reports each finished draw pass to a DrawCallBack, together with the Activity
 * or fragment it hosts. The callback is taken from PagePerformCollection when the view is built.
 * The host is set through the two-argument constructor or the internal setter, and both check its
 * type first. Calling clearDrawCallBack stops all later reports from this view.
 */
package com.liulishuo.thanos.performance.view

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout
import com.liulishuo.thanos.performance.PagePerformCollection
import com.liulishuo.thanossdk.utils.FragmentUtil

class ThanosRootView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs, 0) {
    /**
     * This initializer runs once per instance, so the view keeps whatever callback
     * PagePerformCollection returned at construction.
     */
    private var drawCallBack: DrawCallBack? = PagePerformCollection.getDrawCallBack()

    constructor(context: Context, newHost: Any) : this(context) {
        this.host = newHost
    }

    override fun onDraw(canvas: Canvas) {
    }

    /**
     * 每次绘制完成后，把当前宿主通过回调抛出去。
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // No report is made until a host has been set, or after clearDrawCallBack.
        if (host != null && drawCallBack != null) {
            drawCallBack!!.onHostDraw(this, host!!)
        }
    }

    internal var host: Any? = null
        set(value) {
            // The check runs before the assignment, so a rejected host throws and the previous
            // host stays in place.
            checkHost(value)
            field = value
        }

    private fun checkHost(host: Any?) {
        if (host is Activity) return

        // Null is rejected as well, so the setter can never clear the host back to null.
        if (host == null || !FragmentUtil.isFragment(host))
            throw Exception("host must be activity or fragment")
    }

    fun clearDrawCallBack() {
        this.drawCallBack = null
    }

    interface DrawCallBack {
        fun onHostDraw(view: ThanosRootView, host: Any)
    }
}
