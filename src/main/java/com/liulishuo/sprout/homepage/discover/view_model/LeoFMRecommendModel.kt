/*
 * Pairs a timestamp with a list of LeoFM clips, passing ItemType.LeoFM to the discover base model.
 */
package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

data class LeoFMRecommendModel(
        val nowTimestamp: Long,
        val clips: List<LeoFMRecommendChild>
) : DiscoverBaseModel(ItemType.LeoFM), SPKeepable
