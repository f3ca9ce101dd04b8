/*
 * Holds one lesson's level, lesson, position, cover image, completion and state fields as an
 * immutable value that kotlinx.serialization can encode and decode.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

/**
 * No property has a default, so under default Json settings every field must appear in decoded
 * input; only segmentPracticeStates may be null.
 */
@Serializable
data class AixClass(
    val levelTitle: String,
    val levelId: String,
    val lessonId: String,
    val coverPictureUrl: String,
    val lessonTitleCn: String,
    val unitIdx: Int,
    val lessonIdx: Int,
    val finished: Boolean,
    val originalClassState: Int,
    val segmentPracticeStates: List<SegmentPracticeStates>?,
    val classType: Int,
    val classState: Int
) : SPKeepable
