/*
 * Lets subclasses attach a 1 dp full-width line at the bottom of a chosen parent. splitLine must
 * be set by initSplitLine before it is read.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 带底部分割线的 FrameLayout 基类。
 *
 * @param context Context
 */
open class SplitLineFrameLayout(context: Context) : FrameLayout(context) {

    /**
     * 底部分割线
     */
    lateinit var splitLine: View

    /**
     * 初始化分割线
     *
     * @param context Context
     * @param parentLayout 用于挂载分割线的父布局（分割线位于底部，高 1dp）
     */
    fun initSplitLine(context: Context, parentLayout: ViewGroup) {
        splitLine = View(context)
        val lineHeight = LayoutUtils.dpToPx(context, 1f)
        // Inside this FrameLayout subclass, LayoutParams refers to FrameLayout.LayoutParams, which
        // is what makes the BOTTOM gravity apply.
        val lineParams = LayoutParams(LayoutParams.MATCH_PARENT, lineHeight)
        lineParams.gravity = Gravity.BOTTOM
        parentLayout.addView(splitLine, lineParams)
    }
}
