/*
 * Adapts a list of grid entries into icon-and-title cells. Each cell inflates item_patriarch into
 * a PatriarchViewHolder. Binding sets the title, loads the image with Glide and sends taps to one
 * optional listener. The item type is Any, but binding casts every item to GridContent and every
 * holder to PatriarchViewHolder.
 */
package com.liulishuo.sprout.parentcenter.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.liulishuo.sprout.R
import com.liulishuo.sprout.parentcenter.contract.GridContent
import com.liulishuo.sprout.setuppage.BaseRecyclerAdapter

/**
 * Description: 宫格图标适配器
 */
class PatriarchAdapter(context: Context) : BaseRecyclerAdapter<Any, RecyclerView.ViewHolder>(context) {

    private var clickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createPatriarchViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever builds PatriarchViewHolder; any
        // other holder type would throw ClassCastException.
        bindViewHolder(holder as PatriarchViewHolder, position)
    }

    /**
     * 创建 ViewHolder
     * @param parent [ViewGroup]
     * @param viewType Int
     * @return [PatriarchViewHolder]
     */
    fun createPatriarchViewHolder(parent: ViewGroup, viewType: Int): PatriarchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_patriarch, parent, false)
        return PatriarchViewHolder(view)
    }

    /**
     * 绑定数据
     * @param holder [PatriarchViewHolder]
     * @param position Int
     */
    fun bindViewHolder(holder: PatriarchViewHolder, position: Int) {
        // Any item that is not a GridContent makes this cast throw at bind time.
        val content = getItem(position) as GridContent

        holder.nameView.text = content.title

        Glide
            .with(mContext)
            .load(content.imageUrl)
            .into(holder.iconView)

        // The listener is read at tap time, not at bind time, so one set after binding still takes
        // effect, and a null listener makes taps do nothing.
        holder.itemView.setOnClickListener {
            getOnItemClickListener()?.onItemClick(content)
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        clickListener = listener
    }

    fun getOnItemClickListener() = clickListener


    fun setOnItemClickListenerNotNull(listener: OnItemClickListener) {
        clickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(item: GridContent)
    }
}
