package com.liulishuo.sprout.homepage.home.today_course

import androidx.recyclerview.widget.DiffUtil

/**
 * 除原本的[DiffUtil.DiffResult]数据外，封装上层的状态数据
 */
data class DiffResultEx(
    val result: DiffUtil.DiffResult,
    val isSame: Boolean,
    val isFromEmpty: Boolean,
    val animCount: Int,
    val changeToLower: Boolean
)
