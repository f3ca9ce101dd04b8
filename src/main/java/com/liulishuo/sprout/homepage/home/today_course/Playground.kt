/*
 * Playground entry state (finished flag, level, milestone, session, cover image), encodable
 * through kotlinx.serialization.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import kotlinx.serialization.Serializable

@Serializable
data class Playground(
    val finished: Boolean,
    val level: Int,
    val milestoneId: String,
    val sessionId: String,
    val coverPictureUrl: String
) : SPKeepable
