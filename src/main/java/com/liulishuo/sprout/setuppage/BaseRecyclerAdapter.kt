package com.liulishuo.sprout.setuppage

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a plain list of items, for the app's simple lists (the parent
 * center's grid, the live entry's sessions): subclasses create and bind their holders, this keeps
 * the items and reports item clicks by position to the listeners added with
 * [addOnItemClickListener] (a subclass that overrides [onBindViewHolder] calls super for that).
 */
abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(protected val mContext: Context) :
    RecyclerView.Adapter<VH>() {

    /** The items, in the order shown. */
    val data: MutableList<T> = ArrayList()

    private val itemClickListeners = ArrayList<OnItemClickListener>()

    fun getItem(position: Int): T = data[position]

    override fun getItemCount(): Int = data.size

    fun addAll(items: Collection<T>) {
        data.addAll(items)
    }

    fun clear() {
        data.clear()
    }

    fun addOnItemClickListener(listener: OnItemClickListener) {
        if (!itemClickListeners.contains(listener)) itemClickListeners.add(listener)
    }

    fun removeOnItemClickListener(listener: OnItemClickListener) {
        itemClickListeners.remove(listener)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.itemView.setOnClickListener {
            val current = holder.adapterPosition
            if (current != RecyclerView.NO_POSITION) {
                itemClickListeners.toList().forEach { it.onItemClick(current) }
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
