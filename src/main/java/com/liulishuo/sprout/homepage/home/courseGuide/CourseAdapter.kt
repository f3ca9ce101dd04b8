/*
 * Flattens a list of course groups into one RecyclerView list, where each group takes a run of
 * consecutive positions that starts with a header row and is followed by its course cards.
 * getItemViewType and getItem both walk the groups, adding each group's size to a running offset
 * until the position falls inside one, so both depend on the same group sizes. onBindViewHolder
 * uses that lookup to fill either the header title or the card's text and prices, and passes the
 * card's target URL and title to the click callback.
 */
package com.liulishuo.sprout.homepage.home.courseGuide

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.home.model.Cards

/**
 * mList may be null, and then getItemCount reports zero; getItem and getItemViewType dereference
 * it with !!, and RecyclerView only asks about positions below the item count.
 */
class CourseAdapter(
    context: Context,
    private val mList: List<CourseType>?,
    private val clickCallBack: (String, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        if (type == TYPE_HEADER) {
            val headerView = inflater.inflate(R.layout.layout_course_header, parent, false)
            return ViewHolderHead(headerView)
        }
        val contentView = inflater.inflate(R.layout.layout_course_content, parent, false)
        return ViewHolderNormal(contentView)
    }

    override fun getItemCount(): Int {
        var count = 0
        mList?.forEach {
            count += it.size()
        }
        return count
    }

    /**
     * Example with groups of sizes 3 and 2: position 3 fails 3-0<3, the offset becomes 3, then
     * 3-3<2 returns index 0 of the second group. Positions past the total return null.
     */
    fun getItem(position: Int): Any? {
        var count = 0
        mList!!.forEach { courseInfo ->
            when {
                position - count < (courseInfo.size()) -> {
                    return courseInfo.getItem(position - count)
                }
                else -> {
                    count += courseInfo.size()
                }
            }
        }
        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView
        if (holder is ViewHolderNormal) {
            val itemData = getItem(position) as Cards
            item.setOnClickListener {
                clickCallBack.invoke(itemData.targetUrl, itemData.title)
            }
            val courseTitle = item.findViewById<TextView>(R.id.tv_course_title)
            courseTitle.text = itemData.title
            val courseDesc = item.findViewById<TextView>(R.id.tv_content_desc)
            courseDesc.text = itemData.contentDesc
            val price = item.findViewById<TextView>(R.id.tv_course_price) as TextView
            price.text = itemData.price
            val historyPrice = item.findViewById<TextView>(R.id.tv_course_history_price) as TextView
            historyPrice.visibility = View.VISIBLE
            historyPrice.text = "￥${itemData.historyPrice}"
            // Assigning flags replaces every other paint flag, so anti-aliasing is switched back
            // on right after.
            historyPrice.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG
            historyPrice.paint?.isAntiAlias = true
        }
        if (holder is ViewHolderHead) {
            val courseTitle = item.findViewById<TextView>(R.id.tv_course_title)
            // The item at a header position is cast to CharSequence, so a group's index-0 item
            // must be text or null.
            courseTitle.text = getItem(position) as CharSequence?
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The first item of every course group is its header
        var count = 0
        mList!!.forEach { courseInfo ->
            val itemCount = courseInfo.size()
            if (position - count == 0) {
                return TYPE_HEADER
            } else {
                count += itemCount
            }
        }
        return TYPE_NORMAL
    }

    class ViewHolderNormal(itemView: View) : RecyclerView.ViewHolder(itemView)
    class ViewHolderHead(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_NORMAL = 1
    }
}
