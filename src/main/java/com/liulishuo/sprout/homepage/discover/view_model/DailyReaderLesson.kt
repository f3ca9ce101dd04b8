package com.liulishuo.sprout.homepage.discover.view_model

/**
 * highestScore, expired and cnCopyright may be null; id, free and lessonMetadata cannot.
 */
data class DailyReaderLesson(
    val id: String,
    val free: Boolean,
    val highestScore: Int?,
    val expired: Boolean?,
    val cnCopyright: String?,
    val lessonMetadata: LessonMetadata
): DiscoverBaseModel(ItemType.DailyReader)
