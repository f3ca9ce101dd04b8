/*
 * Immutable record of the current lesson order, the level lesson count, and the lesson and level
 * titles.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable

data class AixReport(
    val currentLessonOrder: Int,
    val latestCompletedLessonTitle: String,
    val currentLevelLessonCnt: Int,
    val currentLevelTitle: String
) : SPKeepable
