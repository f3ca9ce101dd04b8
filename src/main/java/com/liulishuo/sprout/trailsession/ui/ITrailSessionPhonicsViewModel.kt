/*
 * Declares callbacks for a TrailSessionPhonics item. PhonicsViewHolder calls onStudyClick and
 * onReportClick with the bound model.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.adapter.IViewModel
import com.liulishuo.sprout.adapter.ItemModel

interface ITrailSessionPhonicsViewModel:IViewModel {

    fun onStudyClick(item:ItemModel.TrailSessionPhonics)

    fun onPhonicsItemClick(item:ItemModel.TrailSessionPhonics)

    fun onReportClick(item: ItemModel.TrailSessionPhonics)
}
