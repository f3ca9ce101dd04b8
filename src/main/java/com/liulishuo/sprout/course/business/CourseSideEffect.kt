/*
 * Defines the closed set of navigation side effects for course logic, each data class carrying the
 * one value its target needs, so `when` over them can be exhaustive.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.mvi.SideEffect

sealed class CourseSideEffect : SideEffect() {
    data class NavigateToPlayAssetAudio(val assetName: String) : CourseSideEffect()

    data class NavigateToPurchase(val targetUrl: String) : CourseSideEffect()

    data class NavigateToShowCommonDialog(val commonDialogModel: DMPManager.WrapIdentifier<UniversalPopModel>) : CourseSideEffect()

    /**
     * Payload-free effects are singleton objects, so every emission of one is the same instance.
     */
    object NavigateToJoinGroup : CourseSideEffect()

    object NavigateToCloseJoinGroup : CourseSideEffect()

    object NavigateToTrialEntry: CourseSideEffect()

    object NavigateToHistoryEntry: CourseSideEffect()
}
