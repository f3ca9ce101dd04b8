/*
 * Declares the callbacks HeaderViewHolder calls when binding and on its two button clicks.
 */
package com.liulishuo.sprout.trailsession.ui

import com.liulishuo.sprout.adapter.IViewModel

interface ITrailHeaderViewModel : IViewModel {

    fun onWarmUpClick()

    fun refreshWarmUpState()

    fun onPlanClick()

    fun refreshPlanState()
}
