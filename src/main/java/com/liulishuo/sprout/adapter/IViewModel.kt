package com.liulishuo.sprout.adapter

/**
 * What an [ItemViewHolder] reports its user's actions to: the page's view model, seen through the
 * interface of the actions its items offer (ITodayCourse, IExtensionViewModel, …). The adapter
 * keeps one per item type.
 */
interface IViewModel
