package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

/**
 * 发现列表 UI 实体，其中 [itemType] 为判断 UI 展示的标志
 */
open class DiscoverBaseModel(var itemType: ItemType) : SPKeepable
