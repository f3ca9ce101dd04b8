package com.liulishuo.sprout.homepage.home.datasource

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.HomeBannerModel
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeDialogData
import com.liulishuo.sprout.homepage.home.guide.HomeGuideModel

/**
 * All calls suspend, so they must run inside a coroutine. Only the guide may be null: the banner
 * and the list fail by throwing, the dialog falls back to an empty one.
 */
interface IHomePageRepository {

    suspend fun getHomeBanner(version: Int): HomeBannerModel

    suspend fun getHomeGuide(): DMPManager.WrapIdentifier<HomeGuideModel>?

    suspend fun getHomeBaseList(): DMPManager.WrapIdentifier<List<HomeBaseModel>>

    suspend fun getHomeDialog(): HomeDialogData
}
