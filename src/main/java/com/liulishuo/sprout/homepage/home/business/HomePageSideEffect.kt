/*
 * Closed set of one-off home page events. Three cases carry the data for a dialog or guide, and
 * two are signals with no payload.
 */
package com.liulishuo.sprout.homepage.home.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.HomeDialogData
import com.liulishuo.sprout.homepage.home.guide.HomeGuideModel
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.mvi.SideEffect

/**
 * Being sealed, a when over these cases can be exhaustive without an else branch.
 */
sealed class HomePageSideEffect : SideEffect() {
    /**
     * 展示首页弹窗
     */
    data class NavigateToShowHomeDialog(val homeDialogData: HomeDialogData) : HomePageSideEffect()
    /**
     * 展示新手引导
     */
    data class NavigateToShowNewerGuide(val newerGuideDmpModel: DMPManager.WrapIdentifier<HomeGuideModel>) : HomePageSideEffect()
    /**
     * 展示通用弹窗
     */
    data class NavigateToShowCommonDialog(val commonDialogModel: DMPManager.WrapIdentifier<UniversalPopModel>) : HomePageSideEffect()
    /**
     * 跳往刷新
     */
    object NavigateToRefresh : HomePageSideEffect()
    /**
     * 跳往扫描
     */
    object NavigateToJumpScan : HomePageSideEffect()
}
