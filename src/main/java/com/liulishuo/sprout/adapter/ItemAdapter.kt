/*
 * Drives a RecyclerView from a list of ItemModel. Each item's ItemType ordinal becomes the view
 * type, which is turned back into an ItemType to build the holder. Binding pairs the holder with
 * the view model registered for that item's type. registerViewModel must be called for every type
 * in the list before its rows are bound.
 */
package com.liulishuo.sprout.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class ItemAdapter(private val context: Context) :
    ListAdapter<ItemModel, RecyclerView.ViewHolder>(object :
        DiffUtil.ItemCallback<ItemModel>() {
        /**
         * Both checks use equals, so an item whose data changed is not treated as the same item;
         * DiffUtil reports it as a removal plus an insertion rather than an in-place change.
         */
        override fun areItemsTheSame(old: ItemModel, new: ItemModel): Boolean {
            return isItemSame(old, new)
        }

        override fun areContentsTheSame(old: ItemModel, new: ItemModel): Boolean {
            return isContentSame(old, new)
        }

        private fun isItemSame(old: ItemModel, new: ItemModel): Boolean {
            return old == new
        }

        private fun isContentSame(old: ItemModel, new: ItemModel): Boolean {
            return old == new
        }
    }) {

    private val viewModels = HashMap<ItemType, IViewModel>()

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as ItemViewHolder<IViewModel, ItemModel>, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).itemType.ordinal
    }

    // A second registration for the same type replaces the first.
    fun registerViewModel(itemType: ItemType, viewModel: IViewModel) {
        viewModels[itemType] = viewModel
    }

    @Suppress("UNCHECKED_CAST")
    fun createItemViewHolder(view: ViewGroup, type: Int): ItemViewHolder<IViewModel, ItemModel> {
        val holder = ItemType.values()[type].viewHolder(context, view)
        return holder as ItemViewHolder<IViewModel, ItemModel>
    }

    fun bindViewHolder(holder: ItemViewHolder<IViewModel, ItemModel>, position: Int) {
        val item = getItem(position)
        // A type with no registered view model throws RuntimeException here, at bind time rather
        // than at submit time.
        val viewModel = viewModels[item.itemType]
            ?: throw RuntimeException("type ${item.itemType} no viewModel attached")
        holder.bind(context, viewModel, item)
    }
}
