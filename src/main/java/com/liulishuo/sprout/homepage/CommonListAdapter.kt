/*
 * Feeds a ListView or similar AdapterView from view controllers. Each row view is created by its
 * controller and stores that controller in the view tag. Every getView call binds the position
 * into the controller and refreshes it. setContext must be called before the first getView.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class CommonListAdapter<T : IViewController> : BaseAdapter() {

    private lateinit var context: Context

    override fun getItem(position: Int): Any {
        return getItemController(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = valueOrDefault(convertView) {
            val itemController = createItemController(position, getItemViewType(position))
            val view = itemController.createView(context, parent)
            view.tag = itemController
            view
        }
        val controller = view.tag as T
        bindItemController(position, controller)
        controller.refresh()
        return view
    }

    fun setContext(context: Context) {
        this.context = context
    }

    abstract fun createItemController(position: Int, viewType: Int): T

    abstract fun bindItemController(position: Int, controller: T)

    /**
     * getItem goes through here, which creates a controller via createItemController instead of
     * reusing one from a row's tag.
     */
    open fun getItemController(position: Int): T {
        return createItemController(position, getItemViewType(position))
    }

}
