/*
 * Describes one recommended clip by its ids, title and author, and keeps its media details in a
 * nested LeoFMRecommendChildChild.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class LeoFMRecommendChild(
        val id: String,
        val cmsClipId: String,
        val title: String,
        val author: String,
        val content: LeoFMRecommendChildChild
): SPKeepable
