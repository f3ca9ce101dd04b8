/*
 * Defines main-tab side effects; its single case carries the wrapped dialog data posted by
 * BaseFragmentViewModel for display.
 */
package com.liulishuo.sprout.homepage.base.business

import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.mvi.SideEffect

sealed class MainBaseSideEffect : SideEffect() {
    /**
     * 通用弹窗显示事件
     */
    data class NavigateToShowCommonDialog(val commonDialogModel: DMPManager.WrapIdentifier<UniversalPopModel>) :
        MainBaseSideEffect()
}
