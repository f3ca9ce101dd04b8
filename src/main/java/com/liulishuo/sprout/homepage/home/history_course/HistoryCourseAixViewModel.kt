/*
 * Loads a learner's past units and shows them as groups in an expandable list, fetching a unit's
 * classes only when its group is opened. request fills the single lazily built Adapter with unit
 * rows and one empty child slot per unit, then sets the page state. toggleGroup either loads
 * classes into the slot at the same position or just collapses the group. Network calls run inside
 * requestWithLoading, while adapter and LiveData changes switch to the main dispatcher. request
 * has to run first, since toggleGroup indexes into the unit list it fills.
 */
package com.liulishuo.sprout.homepage.home.history_course

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.homepage.BaseViewModel
import com.liulishuo.sprout.homepage.CommonExpandListAdapter
import com.liulishuo.sprout.homepage.IViewController
import com.liulishuo.sprout.homepage.home.model.LearnedAixClassesModel
import com.liulishuo.sprout.homepage.home.model.LearnedAixUnitsModel
import com.liulishuo.sprout.utils.SproutLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoryCourseAixViewModel : BaseViewModel() {
    /**
     * One adapter instance serves both the list view from getListAdapter and every data update, so
     * replaced lists show after notifyDataSetChanged.
     */
    private val expandListAdapter: Adapter by lazy {
        Adapter()
    }

    fun request() {
        requestWithLoading(
            onError = {
                SproutLog.e("HistoryCoursePhonicsViewModel", "requestParentData error", it)
                pageTypeLiveData.value = PageType.Error
            }
        ) {
            val service = Api.createService(
                LearnedHistroyApi::class.java
            )
            val data = service.getLearnedAixUnits()

            withContext(Dispatchers.Main) {
                val adapter = getAdapter()
                // childItems must stay the same size as unitItems, because getChildrenCount and
                // bindChildItem index it by group position.
                adapter.unitItems = buildUnitItems(data)
                // One empty child list per unit until that unit is expanded
                adapter.childItems = ArrayList<List<HistoryAixClassesItemController.UIData>>(adapter.unitItems.size).apply {
                    adapter.unitItems.forEach { _ ->
                        add(emptyList())
                    }
                }
                val learnedUnits = data.learnedUnits
                // The state comes from the raw learnedUnits, not from the built rows, so levels
                // without modules still count as non-empty.
                if (learnedUnits.isNullOrEmpty()) {
                    pageTypeLiveData.value = PageType.Empty
                } else {
                    pageTypeLiveData.value = PageType.Normal
                }
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun getListAdapter(): CommonExpandListAdapter<*, *> {
        return getAdapter()
    }

    /**
     * Expanding marks isExpand only after the class request succeeds, while collapsing keeps the
     * loaded children in childItems.
     */
    fun toggleGroup(position: Int, expand: Boolean) {
        val data = getAdapter().unitItems[position]
        if (expand) {
            loadChildData(position, data)
        } else {
            data.isExpand = false
            getAdapter().notifyDataSetChanged()
        }
    }

    private fun loadChildData(position: Int, data: HistoryAixUnitItemController.UIData) {
        requestWithLoading(
            onError = {
                SproutLog.e("HistoryCourseAixViewModel", "requestChildData pageStatus", it)
            }
        ) {
            val service = Api.createService(
                LearnedHistroyApi::class.java
            )
            val learnedAixClasses = service.getLearnedAixClasses(data.unitId)

            withContext(Dispatchers.Main) {
                data.isExpand = true
                getAdapter().apply {
                    // The result replaces the slot at the position captured when the call was
                    // made, which assumes unitItems has not been rebuilt meanwhile.
                    childItems[position] = buildClassItems(learnedAixClasses, data)
                    notifyDataSetChanged()
                }
                pageTypeLiveData.value = PageType.Normal
            }
        }
    }

    private fun buildClassItems(model: LearnedAixClassesModel, data: HistoryAixUnitItemController.UIData): List<HistoryAixClassesItemController.UIData> {
        // A null class list expands the group with no children.
        val learnedClasses = model.learnedClasses ?: return emptyList()
        return learnedClasses.map {
            // The title joins lesson index and Chinese title, for example lessonIdx 3 and titleCn
            // "Greetings" give "L3-Greetings"; levelId comes from the parent unit row.
            HistoryAixClassesItemController.UIData(
                "L${it.lessonIdx}-${it.titleCn}",
                it.coverPictureUrl,
                it.lessonId,
                it.unitIdx,
                it.classType,
                data.levelId
            )
        }
    }

    /**
     * Flattens level, module and unit into one list in source order, skipping any level or module
     * whose list is null, and copies the level's name and levelId onto each of its units.
     */
    private fun buildUnitItems(model: LearnedAixUnitsModel): List<HistoryAixUnitItemController.UIData> {
        val learnedUnits = model.learnedUnits ?: return ArrayList()
        return ArrayList<HistoryAixUnitItemController.UIData>().apply {
            for (data in learnedUnits) {
                val modules = data.modules ?: continue
                for (module in modules) {
                    val units = module.units ?: continue
                    addAll(units.map {
                        HistoryAixUnitItemController.UIData(
                            "${data.level}   Unit ${it.unitIdx}",
                            it.titleCn,
                            data.level,
                            it.unitId,
                            data.levelId
                        )
                    })
                }
            }
        }
    }

    private fun getAdapter() = expandListAdapter

    /**
     * The casts in the bind methods hold because the create methods only ever produce
     * HistoryAixUnitItemController for groups and HistoryAixClassesItemController for children.
     */
    private inner class Adapter : CommonExpandListAdapter<IViewController, IViewController>() {

        var unitItems: List<HistoryAixUnitItemController.UIData> = emptyList()
        var childItems: MutableList<List<HistoryAixClassesItemController.UIData>> =
            ArrayList()

        override fun getGroupCount(): Int {
            return unitItems.size
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            // Unloaded units have an empty list here, so they report zero children until
            // loadChildData fills their slot.
            return childItems[groupPosition].size
        }

        override fun bindGroupController(groupPosition: Int, controller: IViewController) {
            bindGroupItem(groupPosition, controller as HistoryAixUnitItemController)
        }

        override fun bindChildController(
            groupPosition: Int,
            childPosition: Int,
            controller: IViewController
        ) {
            bindChildItem(groupPosition, childPosition, controller as HistoryAixClassesItemController)
        }

        override fun createGroupController(groupPosition: Int, viewType: Int): IViewController {
            return newGroupController(groupPosition, viewType)
        }

        override fun createChildController(
            groupPosition: Int,
            childPosition: Int,
            viewType: Int
        ): IViewController {
            return newChildController(groupPosition, childPosition, viewType)
        }

        fun bindGroupItem(groupPosition: Int, controller: HistoryAixUnitItemController) {
            controller.itemData = unitItems[groupPosition]
        }

        fun bindChildItem(
            groupPosition: Int,
            childPosition: Int,
            controller: HistoryAixClassesItemController
        ) {
            controller.itemData = childItems[groupPosition][childPosition]
        }

        fun newGroupController(groupPosition: Int, viewType: Int): HistoryAixUnitItemController {
            return HistoryAixUnitItemController()
        }


        fun newChildController(
            groupPosition: Int,
            childPosition: Int,
            viewType: Int
        ): HistoryAixClassesItemController {
            return HistoryAixClassesItemController()
        }

    }
}
