/*
 * Holds the serializable today-course response, where phonics and aix may be null.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class TodayCourseModel(
    val version: Int,
    val phonics: Phonics?,
    val aix: Aix?,
) : SPKeepable
