/*
 * Serializable data model with nullable tag description, tag link, button title, button link and
 * day-count fields.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode this class by its property names.
 */
@Serializable
data class TodayCourseTextModel(
    val tagDesc: TagDescModel?,
    val tagUrl: String?,
    val buttonTitle: String?,
    val buttonUrl: String?,
    val aixExpireDaysMeasurement: Int?,
): SPKeepable
