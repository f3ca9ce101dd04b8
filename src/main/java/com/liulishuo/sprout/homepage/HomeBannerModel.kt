/*
 * Serializable banner data for the home page, tagged with the BANNER view type. The resource data
 * and auto-scroll flag have defaults, so they may be absent when decoded.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.view.bannerview.model.BannerContent
import kotlinx.serialization.Serializable

@Serializable
data class HomeBannerModel(
    val pkgType: Int,
    val abType: String,
    val bannerContents: List<BannerContent>,
    val bannerResourceData: DMPManager.DMPResourceData? = null,
    var enableBannerAutoScroll: Boolean = true
) : HomeBaseModel(HomeViewType.BANNER)
