package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

/**
 * 扩展课程元数据
 */
data class ExtensionLessonMetadata(
    /** 课程标题 */
    val title: String,
    /** 描述 */
    val intro: String,
    val coverUrl: String,
    val thumbnailUrl: String,
    /** 版权 */
    val copyright: String,
    val category: Int,
    val tags: List<String>
) : SPKeepable
