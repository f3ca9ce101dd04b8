/*
 * Immutable, kotlinx-serializable record of one assessment's level, milestone ID, finished flag,
 * both state codes and cover picture URL.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class Assessment(
    val level: Int,
    val milestoneId: String,
    val finished: Boolean,
    val state: Int,
    val coverPictureUrl: String,
    val originalState: Int
) : SPKeepable
