/*
 * Holds one segment practice's integer state and segment number, description text, cover picture
 * URL and finished flag as a kotlinx-serializable value.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class SegmentPracticeStates(
    val practiceState: Int,
    val segmentPractice: Int,
    val desc: String,
    val coverPictureUrl: String,
    val finished: Boolean
) : SPKeepable
