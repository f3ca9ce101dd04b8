/*
 * Groups extension lessons under one category name; marked SPKeepable.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class CategoryExtensionLessonModel(
    val categoryName: String,
    val lessons: List<ExtensionLessonModel>
): SPKeepable
