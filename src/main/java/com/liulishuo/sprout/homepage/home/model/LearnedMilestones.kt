/*
 * Groups a milestone id with a nullable Sessions list and a nullable MilestoneAssessment.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedMilestones(
    val milestoneId: String,
    val sessions: List<Sessions>?,
    val milestoneAssessment: MilestoneAssessment?
) : SPKeepable
