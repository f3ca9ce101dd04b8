/*
 * Home card item wrapping a Cards payload and DMPManager identifiers; the view type read from key
 * homeViewType also becomes itemType.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.Cards
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeCardModel(val identifiers : DMPManager.IdentifiersInternal,val card : Cards, @SerialName("homeViewType") val type: HomeViewType) : HomeBaseModel(type)
