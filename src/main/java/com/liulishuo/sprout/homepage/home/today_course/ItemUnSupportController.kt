/*
 * Item controller with no data that always inflates the un-support course layout.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.BaseViewController

class ItemUnSupportController : BaseViewController() {
    override val layoutId: Int get() {
        return R.layout.item_today_course_un_support
    }
}
