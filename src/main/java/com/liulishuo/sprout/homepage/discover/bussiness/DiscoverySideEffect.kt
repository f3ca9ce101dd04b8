package com.liulishuo.sprout.homepage.discover.bussiness

import com.liulishuo.sprout.mvi.SideEffect

/**
 * Discovery page side effect
 */
sealed class DiscoverySideEffect : SideEffect() {

    //显示Vip的引导
    object ShowVipGuide : DiscoverySideEffect()

    /**
     * 需要重新拉取Dialog的数据
     */
    object FetchDialogData : DiscoverySideEffect()

}
