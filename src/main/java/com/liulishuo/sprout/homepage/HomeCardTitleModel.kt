/*
 * Section-title item holding moduleTitle, whose itemType is always HomeViewType.CARD_TITLE.
 */
package com.liulishuo.sprout.homepage

import kotlinx.serialization.Serializable

@Serializable
data class HomeCardTitleModel(
    val moduleTitle : String
) : HomeBaseModel(HomeViewType.CARD_TITLE)
