/*
 * Wraps a nullable list of LearnedLevels; check for null before iterating.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedPhonicsSession(
        val learnedLevels: List<LearnedLevels>?
): SPKeepable
