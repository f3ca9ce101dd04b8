/*
 * Holds one episode's id, integer type and cover image URL, none nullable.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class LearnedEpisodes(
    val episodeId: String,
    val episodeType: Int,
    val coverImageUrl: String
) : SPKeepable
