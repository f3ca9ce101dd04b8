package com.liulishuo.sprout.homepage.discover.datasource

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.view.bannerview.model.BannerData

/**
 * A null result means nothing usable could be loaded or parsed. Callers get null rather than an
 * exception.
 */
interface IDiscoveryRepository {

    /**
     * 获取发现页 banner
     */
    suspend fun getBanner(): DMPManager.WrapIdentifier<BannerData>?

    /**
     * 发现页拓展课程列表
     */
    suspend fun getExtensionLessonList(): List<ItemModel.ExtensionLesson>?

    /**
     * 是否需要展示 VIP 开通弹窗
     */
    suspend fun shouldShowVipGuide(): Boolean

    /**
     * 关闭 VIP 开通弹窗
     */
    suspend fun dismissVipGuide()

    /**
     * 是否需要展示 "每日一读" New
     */
    suspend fun shouldShowDailyReaderNew(): Boolean

    /**
     * 关闭 "每日一读" New
     */
    suspend fun dismissDailyReaderNew()

}
