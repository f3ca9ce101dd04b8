/*
 * Supplies the discover page's data behind IDiscoveryRepository. The banner comes from
 * DMPManager's callback API, adapted into a suspending call. The extension lessons are built from
 * two chained network requests. Two show-once flags are kept in shared preferences. Each flag
 * reads true until its dismiss method stores false, and the VIP flag is also forced off after a
 * fixed time. Banner and lesson failures reach the caller as null.
 */
package com.liulishuo.sprout.homepage.discover.datasource

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.discover.api.CloudApi
import com.liulishuo.sprout.homepage.discover.api.ExtensionApi
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.bannerview.model.BannerData
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object DiscoveryRepository : IDiscoveryRepository {

    private const val bannerCategoryId = 10095
    private const val vipGuideKey = "showVipGuide"
    private const val dailyReaderNewKey = "showDailyReaderNew"

    /**
     * 获取发现页 banner
     */
    override suspend fun getBanner() = suspendCoroutine<DMPManager.WrapIdentifier<BannerData>?> {
        DMPManager.getRemoteResource(
            listOf(bannerCategoryId),
            "discover",
            callback = object : DMPDataCallback {
                override fun onSuccess(data: DMPManager.DMPResourceData?, successResult: SuccessResult) {
                    // Only the first content of the first returned resource is used. An empty or
                    // null response falls through to resume(null).
                    val content = data?.firstOrNull()?.contents?.firstOrNull()
                    val resourceContent = content?.resourceContent
                    if (content != null && resourceContent != null) {
                        val bannerData = JsonHelper.fromJson<BannerData>(resourceContent, BannerData::class.java)
                        val identifiers = content.identifiers
                        if (bannerData != null) {
                            it.resume(DMPManager.WrapIdentifier(bannerData, identifiers))
                        } else {
                            it.resume(null)
                        }
                    } else {
                        it.resume(null)
                    }
                }

                override fun onError(errorResult: ErrorResult) {
                    it.resume(null)
                }
            }
        )
    }

    /**
     * 发现页拓展课程列表
     */
    override suspend fun getExtensionLessonList() = runCatching {
        // The cloud config is fetched first because it supplies both the batch request and the
        // lessonIds order.
        val cloudConfig = Api
            .createService(CloudApi::class.java)
            .getDiscoverExtensionRecommendConfig()
        val lessons = Api
            .createServiceForUrl(ExtensionApi::class.java)
            .batchGetLessons(cloudConfig)
            .asJsonObject
        // The output follows cloudConfig.lessonIds order, and ids missing from the batch response
        // are dropped by filterNotNull. A missing field or an empty tags array throws inside
        // runCatching, so the whole list becomes null.
        cloudConfig.lessonIds.map { id ->
            lessons[id]?.asJsonObject?.let { lesson ->
                val course = lesson["course"].asJsonObject
                // The two sellType flags are always opposites: sellType 2 gives (false, true), and
                // any other value gives (true, false). The last course tag fills the final field.
                ItemModel.ExtensionLesson(
                    lesson["id"].asString,
                    course["title"].asString,
                    course["imageUrl"].asString,
                    lesson["sellType"].asInt != 2,
                    lesson["sellType"].asInt == 2,
                    lesson["vip"]?.asBoolean == true,
                    course["tags"].asJsonArray.let { it[it.size() - 1].asString }
                )
            }
        }.filterNotNull()
    }.getOrNull()

    /**
     * 是否需要展示 VIP 开通弹窗
     */
    override suspend fun shouldShowVipGuide(): Boolean {
        // 超过该时间点后不再展示
        if (System.currentTimeMillis() > 1632931200000L) {
            return false
        }
        // The flag defaults to true, so the guide shows until dismissVipGuide stores false.
        return SproutApplication.instance.sharedPreferences().getBoolean(vipGuideKey, true)
    }

    /**
     * 关闭 VIP 开通弹窗
     */
    override suspend fun dismissVipGuide() {
        // apply() updates the in-memory value at once, so a later shouldShowVipGuide already reads
        // false.
        SproutApplication.instance.sharedPreferences().edit().putBoolean(vipGuideKey, false).apply()
    }

    /**
     * 是否需要展示 "每日一读" New
     */
    override suspend fun shouldShowDailyReaderNew(): Boolean {
        // Same default-true pattern as the VIP flag, but with its own key and no time cutoff.
        return SproutApplication.instance.sharedPreferences().getBoolean(dailyReaderNewKey, true)
    }

    /**
     * 关闭 "每日一读" New
     */
    override suspend fun dismissDailyReaderNew() {
        SproutApplication.instance.sharedPreferences().edit().putBoolean(dailyReaderNewKey, false).apply()
    }

}
