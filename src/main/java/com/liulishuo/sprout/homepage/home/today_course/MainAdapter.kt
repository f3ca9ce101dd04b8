/*
 * Turns a list of typed entries into item controllers for a recycler list. Each entry pairs a Type
 * with its payload. getItemViewType maps the Type to its ordinal, createController maps that
 * ordinal back to a controller, and bindController casts the payload to the UIData that controller
 * expects. Both directions rely on the same enum order, so view types stay consistent.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.homepage.BaseViewController
import com.liulishuo.sprout.homepage.CommRecycleListAdapter
import com.liulishuo.sprout.homepage.IViewController

class MainAdapter : CommRecycleListAdapter<IViewController>() {

    companion object {
        private const val TAG = "MainAdapter"
    }

    enum class Type {
        Normal,
        Finish,
        Training,
        UnSupport
    }

    /**
     * The payload must match its Type: Normal and Finish need
     * ItemTodayCourseMainController.UIData, and Training needs
     * ItemTodayCourseMainTrainingController.UIData, or binding throws. The payload for UnSupport
     * is never read.
     */
    var data: List<Pair<Type, Any?>> = emptyList()

    override fun getItemController(viewType: Int): IViewController {
        return createController(viewType)
    }

    override fun bindItemController(index: Int, controller: IViewController) {
        bindController(index, controller as BaseViewController)
    }

    override fun getItemViewType(position: Int): Int {
        return data[position].first.ordinal
    }

    fun bindController(index: Int, controller: BaseViewController) {

        if (controller is ItemTodayCourseMainController) {
            controller.uiData = data[index].second as ItemTodayCourseMainController.UIData
        } else if (controller is ItemTodayCourseMainTrainingController) {
            controller.uiData = data[index].second as ItemTodayCourseMainTrainingController.UIData
        }
    }

    /**
     * viewType comes from getItemViewType; it is not a list position.
     */
    fun createController(viewType: Int): BaseViewController {
        // A viewType outside the enum's range throws. The when covers every constant, so it needs
        // no else branch.
        return when (Type.values()[viewType]) {
            Type.Normal -> ItemTodayCourseMainController(false)
            Type.Finish -> ItemTodayCourseMainController(true)
            Type.UnSupport -> ItemUnSupportController()
            Type.Training -> ItemTodayCourseMainTrainingController()
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
