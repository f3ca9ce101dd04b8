/*
 * Holds one extension lesson's data for the discover list, tagged as ItemType.ExtensionLesson
 * through its base class.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class ExtensionLessonModel(
    val id: String,
    val lessonMetadata: ExtensionLessonMetadata,
    val episodesCnt: Int,
    val unlockedEpisodesCnt: Int,
    val sellType: Int,
    val sellable: Boolean,
    val price: String
) : DiscoverBaseModel(ItemType.ExtensionLesson)
