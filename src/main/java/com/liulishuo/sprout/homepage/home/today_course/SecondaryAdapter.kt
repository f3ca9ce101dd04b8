/*
 * Adapts a list of (Type, payload) pairs for a list view. Each pair's Type ordinal is the view
 * type and selects the controller: Normal and Finish build ItemTodayCourseSecondaryController, and
 * UnSupport builds ItemUnSupportController.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.homepage.BaseViewController
import com.liulishuo.sprout.homepage.CommRecycleListAdapter

class SecondaryAdapter : CommRecycleListAdapter<BaseViewController>() {
    companion object {
        private const val TAG = "SecondaryAdapter"
    }

    enum class Type {
        Normal,
        Finish,
        UnSupport
    }

    /**
     * Normal and Finish payloads must be ItemTodayCourseSecondaryController.UIData, or the cast in
     * bindItemController throws; UnSupport payloads are never read.
     */
    var data: List<Pair<Type, Any?>> = emptyList()

    override fun bindItemController(position: Int, controller: BaseViewController) {
        if (controller is ItemTodayCourseSecondaryController) {
            val item = data[position]
            controller.uiData = item.second as ItemTodayCourseSecondaryController.UIData
        }
    }

    override fun getItemController(viewType: Int): BaseViewController {
        // viewType is the ordinal from getItemViewType, so this recovers the Type; for example, 1
        // gives Finish, which builds the controller with true.
        val type = Type.values()[viewType]
        return when (type) {
            Type.Normal -> ItemTodayCourseSecondaryController(false)
            Type.Finish -> ItemTodayCourseSecondaryController(true)
            Type.UnSupport -> ItemUnSupportController()
        }
    }

    override fun getItemViewType(position: Int) = data[position].first.ordinal

    override fun getItemCount() = data.size

}
