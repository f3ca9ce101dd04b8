package com.liulishuo.sprout.homepage.home.today_course

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView

/*
 * The today-course lists change by animation rather than by a full reload: the view model diffs
 * the old rows against the new ones, waits for the animation, then moves on to the next list.
 */

/**
 * Compares two row lists. Rows are data classes, so a row whose data changed counts as removed and
 * inserted again. animCount is the number of rows that animate (inserted, removed, changed or
 * moved); changeToLower says the new list is shorter.
 */
fun <T> AdapterHelper.Companion.diff(oldList: List<T>, newList: List<T>): DiffResultEx {
    val result = DiffUtil.calculateDiff(object : DiffUtilCallbackEx() {
        override fun getOldCount(): Int = oldList.size

        override fun getNewCount(): Int = newList.size

        override fun getOldListSize(): Int = getOldCount()

        override fun getNewListSize(): Int = getNewCount()

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]
    })
    var animCount = 0
    result.dispatchUpdatesTo(object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) {
            animCount += count
        }

        override fun onRemoved(position: Int, count: Int) {
            animCount += count
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            animCount += 1
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            animCount += count
        }
    })
    return DiffResultEx(
        result = result,
        isSame = oldList == newList,
        isFromEmpty = oldList.isEmpty(),
        animCount = animCount,
        changeToLower = newList.size < oldList.size
    )
}

/**
 * Hands the diff to the adapter as item notifications. The adapter's rows must be replaced with
 * the new list in the same main-thread pass, before the list lays out again.
 */
fun AdapterHelper.Companion.bindAdapter(adapter: RecyclerView.Adapter<*>, result: DiffUtil.DiffResult) {
    result.dispatchUpdatesTo(adapter)
}
