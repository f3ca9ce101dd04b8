package com.liulishuo.sprout.homepage.discover.view_model

/**
 * 标题栏类型与 model
 */
data class DiscoverTitleBarModel(
    val leftIconId: Int,
    val title: String,
    val rightTitle: String? = null,
    /** 标题栏的跳转路由 */
    val routeName: String? = null,
    val titleBarType: TitleBarType
) : DiscoverBaseModel(ItemType.TitleBar)
