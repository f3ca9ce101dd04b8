/*
 * An immutable snapshot of a learner's current phonics level and session progress.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable

data class PhonicsReport(
    val currentSessionOrder: Int,
    val latestCompleteSessionTitle: String,
    val currentLevelSessionCnt: Int,
    val currentLevelTitle: String
) : SPKeepable
