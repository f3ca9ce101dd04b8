/*
 * Carries only a milestone identifier, held as a non-null String.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class MilestoneAssessment(
        val milestoneId: String
): SPKeepable
