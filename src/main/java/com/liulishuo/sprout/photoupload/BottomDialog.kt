/*
 * Shows a dialog whose layout comes from the subclass and that spans the full screen width. In
 * `onCreate` it inflates the layout from `getLayoutId`, passes the root view to `initView`, then
 * sets the window attributes. Touching outside the dialog cancels it.
 */
package com.liulishuo.sprout.photoupload

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import com.liulishuo.sprout.R

abstract class BottomDialog(var activity: Activity, var style: Int = R.style.BottomDialogStyle) : Dialog(activity, style) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(getLayoutId(), null)
        setContentView(view)
        initView(view)
        setWindowPosition()
        setCanceledOnTouchOutside(true)
    }

    abstract fun getLayoutId(): Int

    abstract fun initView(rootView: View)

    /**
     * Sets x to 0 and y to the display height in pixels (for example 1920 on a 1080×1920 screen),
     * then pushes the changed attributes to the window.
     */
    private fun setWindowPosition() {
        val dm = DisplayMetrics()
        val display = activity.windowManager
        display.defaultDisplay.getMetrics(dm)
        val dialogWindow = window
        val params = dialogWindow?.attributes
        if (params != null) {
            params.x = 0 // 新位置X坐标
            params.y = dm.heightPixels // 新位置Y坐标
            params.width = WindowManager.LayoutParams.MATCH_PARENT // 宽度 全屏
            params.height = WindowManager.LayoutParams.WRAP_CONTENT // 高度 自适应

            onWindowAttributesChanged(params)
        }
    }
}
