/*
 * Declares the callbacks for a TrailSessionAix item: an item click, an item action, and report,
 * practice and retry clicks. Each callback receives that item's model.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.adapter.IViewModel
import com.liulishuo.sprout.adapter.ItemModel

interface ITrailSessionAixViewModel:IViewModel {

    fun onAixItemClick(item:ItemModel.TrailSessionAix)

    fun onAixItemAction(item: ItemModel.TrailSessionAix)

    fun onAixReportClick(item: ItemModel.TrailSessionAix)

    fun onAixPracticeClick(item: ItemModel.TrailSessionAix)

    fun onAixRetryClick(item: ItemModel.TrailSessionAix)
}
