package com.liulishuo.sprout.utils

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * Converts layout sizes given in dp, and reads the screen size, for views laid out in code. A
 * fragment that is not attached has no context; the system's metrics are used then.
 */
object DensityUtil {

    private fun metrics(context: Context?): DisplayMetrics =
        (context?.resources ?: Resources.getSystem()).displayMetrics

    /** [dp] in pixels on this screen, rounded to the nearest pixel. */
    @JvmStatic
    fun dip2px(context: Context?, dp: Float): Int = (dp * metrics(context).density + 0.5f).toInt()

    @JvmStatic
    fun dip2px(context: Context?, dp: Int): Int = dip2px(context, dp.toFloat())

    /** The screen's current width in pixels (it changes with the orientation). */
    @JvmStatic
    fun getScreenWidth(context: Context?): Int = metrics(context).widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context?): Int = metrics(context).heightPixels
}
