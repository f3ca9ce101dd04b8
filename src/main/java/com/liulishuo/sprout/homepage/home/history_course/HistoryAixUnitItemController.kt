/*
 * Holds the data for one learned aix unit header item, set from outside through itemData; it adds
 * no behavior of its own.
 */
package com.liulishuo.sprout.homepage.home.history_course

import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.homepage.BaseViewController

class HistoryAixUnitItemController  : BaseViewController() {

    override val layoutId = R.layout.item_learned_aix_unit

    var itemData: UIData? = null

    /**
     * isExpand is the only var and starts false, so the expanded state can change on the same
     * object.
     */
    data class UIData(
        val levelTitle: String,
        val titleCn: String,
        val level: String,
        val unitId: String,
        val levelId: String,
        var isExpand: Boolean = false
    ) : SPKeepable
}
