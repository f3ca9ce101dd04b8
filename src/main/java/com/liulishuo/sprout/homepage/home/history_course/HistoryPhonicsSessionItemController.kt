/*
 * Holds the display data for a learned phonics session row, with no click handling of its own.
 */
package com.liulishuo.sprout.homepage.home.history_course

import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.homepage.BaseViewController

class HistoryPhonicsSessionItemController : BaseViewController() {

    var uiData: UIData? = null

    override val layoutId: Int get() {
        return R.layout.item_learned_phonics_session
    }

    data class UIData(
        val title: String,
        val level: Int,
        val milestoneId: String,
        val id: String,
        var isExpand: Boolean = false,
    ) : SPKeepable
}
