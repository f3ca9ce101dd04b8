/*
 * Immutable learning report: period bounds, frequency, counts and scores each paired with a
 * maximum, and optional phonics and aix sub-reports.
 */
package com.liulishuo.sprout.parentcenter

import com.liulishuo.sprout.SPKeepable

/**
 * phonics and aix may be null, so readers must handle either being absent.
 */
data class LearnReport(
        val startFrom: String,
        val endTo: String,
        val learningFrequency: String,
        val speakingCnt: Int,
        val maxSpeakingCnt: Int,
        val speakingThreshold: Int,
        val interactiveCnt: Int,
        val maxInteractiveCnt: Int,
        val pronunciationAvgScore: Int,
        val maxPronunciationAvgScore: Int,
        val phonics: PhonicsReport?,
        val aix: AixReport?,
        val hasReportBefore: Boolean
) : SPKeepable
