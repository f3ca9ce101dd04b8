/*
 * Backs an ExpandableListView with view controllers for groups and children. Each row view is
 * built by its controller and keeps that controller in its tag. getGroupView and getChildView read
 * the controller back, let the subclass bind data for the position, then call refresh. Subclasses
 * supply controller creation and binding, and setContext must be called before the first row is
 * built.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter

abstract class CommonExpandListAdapter<T1 : IViewController, T2 : IViewController> : BaseExpandableListAdapter() {

    private lateinit var context: Context

    override fun getGroup(groupPosition: Int): Any {
        return getGroupController(groupPosition)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return getChildController(groupPosition, childPosition)
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids are unique only within one group, since the group position is not mixed in, and
        // hasStableIds reports false.
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // The block builds a new controller and view, and stores the controller in the tag so the
        // cast below can find it when the view is reused.
        val view = valueOrDefault(convertView) {
            val groupController = createGroupController(groupPosition, getGroupType(groupPosition))
            val view = groupController.createView(context, parent)
            view.tag = groupController
            view
        }
        val controller = view.tag as T1
        // Binding runs on every call, for reused and new views alike, so the controller holds the
        // current position's data before refresh.
        bindGroupController(groupPosition, controller)
        controller.refresh()
        return view
    }

    override fun getChildView(groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?): View {
        val view = valueOrDefault(convertView) {
            val childController = createChildController(groupPosition, childPosition, getChildType(groupPosition, childPosition))
            val view = childController.createView(context, parent)
            view.tag = childController
            view
        }
        val controller = view.tag as T2
        bindChildController(groupPosition, childPosition, controller)
        controller.refresh()
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    fun setContext(context: Context) {
        this.context = context
    }

    abstract fun createGroupController(groupPosition: Int, groupType: Int): T1

    abstract fun bindGroupController(groupPosition: Int, controller: T1)

    abstract fun createChildController(groupPosition: Int, childPosition: Int, childType: Int): T2

    abstract fun bindChildController(groupPosition: Int, childPosition: Int, controller: T2)

    /**
     * Builds a controller through createGroupController rather than reading one from a row's tag,
     * and getGroup returns this result.
     */
    open fun getGroupController(groupPosition: Int): T1 {
        return createGroupController(groupPosition, getGroupType(groupPosition))
    }

    open fun getChildController(groupPosition: Int, childPosition: Int): T2 {
        return createChildController(groupPosition, childPosition, getChildType(groupPosition, childPosition))
    }

}
