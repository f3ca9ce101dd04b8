/*
 * Wraps a nullable list of LearnedEpisodes, so callers must handle null.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedPhonicsEpisode(
        val learnedEpisodes: List<LearnedEpisodes>?
) : SPKeepable
