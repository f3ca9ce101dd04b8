/*
 * Pairs an integer level with a nullable list of LearnedMilestones.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedLevels(val level: Int, val learnedMilestones: List<LearnedMilestones>?) : SPKeepable
