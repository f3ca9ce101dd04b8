/*
 * An entry of RegisterGuideData.levels, tying a level id to a lesson.
 */
package com.liulishuo.sprout.submitChildInfo.registerGuide.viewModel

import com.liulishuo.sprout.SPKeepable

data class Level(
    val lessonId: String,
    val levelDesc: String,
    val levelId: String
) : SPKeepable
