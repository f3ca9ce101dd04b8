/*
 * Wraps categorized lesson groups as an item of type ExtensionLesson.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class CategoryExtensionLessonListModel(
    val results: List<CategoryExtensionLessonModel>
): DiscoverBaseModel(ItemType.ExtensionLesson)
