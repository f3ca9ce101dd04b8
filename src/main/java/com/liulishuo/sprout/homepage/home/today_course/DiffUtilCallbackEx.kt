/*
 * Subclasses implement these two counts in addition to DiffUtil.Callback's own abstract size and
 * item-comparison methods.
 */
package com.liulishuo.sprout.homepage.home.today_course

import androidx.recyclerview.widget.DiffUtil

/**
 * 在 [DiffUtil.Callback] 之外，额外提供新旧两份计数
 */
abstract class DiffUtilCallbackEx : DiffUtil.Callback() {

    abstract fun getOldCount(): Int

    abstract fun getNewCount(): Int
}
