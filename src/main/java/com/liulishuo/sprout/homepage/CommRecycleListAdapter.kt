/*
 * Adapts RecyclerView to item controllers. Each created holder pairs a view with the controller
 * that built it. Binding passes the position to the controller and then refreshes it, and
 * detaching notifies the controller. setContext must run before any holder is created.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class CommRecycleListAdapter<T: IViewController>: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var context: Context

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createHolder is declared to return ControlViewHolder instances.
        bindHolder(holder as ControlViewHolder<T>, position)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)

    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        detachHolder(holder as ControlViewHolder<T>)
    }

    fun setContext(context: Context) {
        this.context = context
    }

    abstract fun getItemController(viewType: Int): T

    abstract fun bindItemController(position: Int, controller: T)

    /**
     * Subclasses may override this, but the default reads the lateinit context, so it throws if
     * setContext was never called.
     */
    open fun createHolder(parent: ViewGroup, viewType: Int): ControlViewHolder<T> {
        val controller = getItemController(viewType)
        val view = controller.createView(context, parent)
        return ControlViewHolder(view, controller)
    }

    open fun bindHolder(holder: ControlViewHolder<T>, position: Int) {
        bindItemController(position, holder.controller)
        holder.controller.refresh()
    }

    open fun detachHolder(holder: ControlViewHolder<T>) {
        holder.controller.onDetach()
    }

}
