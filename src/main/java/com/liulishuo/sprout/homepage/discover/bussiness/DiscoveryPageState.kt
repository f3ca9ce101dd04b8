/*
 * Page state is either the stateless Loading object or a Success snapshot; only dailyWordDate and
 * showVipRemind lack defaults, so each Success must set them.
 */
package com.liulishuo.sprout.homepage.discover.bussiness

import com.liulishuo.sprout.adapter.ItemModel.ExtensionLesson
import com.liulishuo.sprout.dmp.DMPManager.WrapIdentifier
import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.view.bannerview.model.BannerData
import kotlinx.serialization.Serializable

/**
 * Discovery page state
 */
sealed class DiscoveryPageState : PageState() {

    object Loading : DiscoveryPageState()

    /**
     * Banner and lesson list default to null, and both of the other flags default to false.
     */
    @Serializable
    data class Success(
        val bannerData: WrapIdentifier<BannerData>? = null,
        val extensionLessonList: List<ExtensionLesson>? = null,
        val dailyWordDate: String,
        val showVipRemind: Boolean,
        val showDailyReaderNew: Boolean = false,
        val isLoading: Boolean = false
    ) : DiscoveryPageState()

}
