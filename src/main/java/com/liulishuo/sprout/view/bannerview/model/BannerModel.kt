package com.liulishuo.sprout.view.bannerview.model

import com.liulishuo.sprout.dmp.DMPManager

/**
 * The parent center's banner: the DMP content it was delivered in (for the event reports) and the
 * banners read from it; both null when the content could not be read.
 */
data class BannerModel(
    val content: DMPManager.Content? = null,
    var bannerData: BannerData? = null
)
