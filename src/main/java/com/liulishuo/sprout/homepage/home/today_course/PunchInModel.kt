/*
 * Today's punch-in and mission flags, running learning, punch-in and reading totals, plus gift URL
 * and reward level.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable

data class PunchInModel(
    val punchedInToday: Boolean,
    val punchInMissionCompleted: Boolean,
    val totalLearningDays: Int,
    val totalPunchedInDays: Int,
    val totalReadingCnt: Int,
    val giftUrl: String,
    val rewardLevel: Int
) : SPKeepable
