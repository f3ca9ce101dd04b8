/*
 * Turns a list of home page models into RecyclerView rows. getItemViewType reports each model's
 * itemType ordinal, onCreateViewHolder maps that ordinal to a layout and holder, and
 * onBindViewHolder passes the model at that position, with the context and view model, to the
 * holder's bindModel. A banner auto-scroll flag kept in the adapter is written into every
 * HomeBannerModel of the current list, at construction and on each updateEnableBannerAutoScroll.
 * Holders read the flag from the model when they are bound.
 */
package com.liulishuo.sprout.homepage.home.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.HomeBannerModel
import com.liulishuo.sprout.homepage.HomeBaseModel
import com.liulishuo.sprout.homepage.HomeViewType
import com.liulishuo.sprout.homepage.home.business.HomePageViewModel
import com.liulishuo.sprout.homepage.home.ui.viewholder.CardTitleViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.CourseEntryViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.HomeBannerViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.HomeBaseViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.HomeCardViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.HomeLargeCardViewHolder
import com.liulishuo.sprout.homepage.home.ui.viewholder.TailLogoViewHolder

class HomePageAdapter(
    private val context: Context,
    private val viewModel: HomePageViewModel,
    private var dataList: List<HomeBaseModel>,
    enableBannerAutoScroll: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Created once from the context and reused to inflate every holder's item view.
     */
    private val inflater = LayoutInflater.from(context)

    private var enableBannerAutoScroll = enableBannerAutoScroll

    /**
     * Runs after the property initializers, so dataList is already set and the banner models of
     * the first list get the flag.
     */
    init {
        setEnableBannerAutoScroll(enableBannerAutoScroll)
    }


    /**
     * 设置banner_model属性控制自动滚动
     */
    private fun setEnableBannerAutoScroll(enable: Boolean) {
        this.enableBannerAutoScroll = enable
        // Mutates the shared model objects in place. A banner row that is already bound keeps its
        // old setting until it is bound again, because HomeBannerViewHolder reads the flag only in
        // bindModel.
        dataList.forEach {
            if (it is HomeBannerModel) {
                it.enableBannerAutoScroll = this.enableBannerAutoScroll
            }
        }
    }

    /**
     * viewType must be an ordinal produced by getItemViewType. Any ordinal outside the five listed
     * cases falls into else and gets the tail logo row. Inflating with attachToRoot false leaves
     * attaching the view to RecyclerView.
     */
    fun buildViewHolder(parent: ViewGroup, viewType: Int): HomeBaseViewHolder {
        return when (viewType) {
            HomeViewType.BANNER.ordinal -> {
                val itemView = inflater.inflate(R.layout.parent_item_banner, parent, false)
                HomeBannerViewHolder(itemView)
            }
            HomeViewType.COURSE_ENTRY.ordinal -> {
                val itemView = inflater.inflate(R.layout.home_item_course_entry, parent, false)
                CourseEntryViewHolder(itemView)
            }
            HomeViewType.CARD_TITLE.ordinal -> {
                val itemView = inflater.inflate(R.layout.home_item_card_title, parent, false)
                CardTitleViewHolder(itemView)
            }
            HomeViewType.LARGE_CARD.ordinal -> {
                val itemView = inflater.inflate(R.layout.home_item_large_card, parent, false)
                HomeLargeCardViewHolder(itemView)
            }
            HomeViewType.CARD.ordinal -> {
                val itemView = inflater.inflate(R.layout.home_item_card, parent, false)
                HomeCardViewHolder(itemView)
            }
            else -> {
                val itemView = inflater.inflate(R.layout.layout_common_tail_logo, parent, false)
                TailLogoViewHolder(itemView)
            }
        }
    }

    fun bindViewHolder(holder: HomeBaseViewHolder, position: Int) {
        // Each holder casts the model with as, so the model at this position must be of the type
        // its holder expects, or the cast throws.
        holder.bindModel(context, viewModel, dataList[position])
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only returns instances built by
        // buildViewHolder.
        bindViewHolder(holder as HomeBaseViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return buildViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Uses the same ordinal that buildViewHolder matches on. For example, a model whose
        // itemType is BANNER is given the banner layout and HomeBannerViewHolder.
        return dataList[position].itemType.ordinal
    }

    /**
     * Updates the models only. RecyclerView is not notified, so visible rows change only when they
     * are rebound.
     */
    fun updateEnableBannerAutoScroll(enable: Boolean) {
        setEnableBannerAutoScroll(enable)
    }

    /**
     * Only swaps the reference: RecyclerView is not notified, and banner models in the new list do
     * not get the auto-scroll flag until updateEnableBannerAutoScroll is called again.
     */
    fun setDataList(list: List<HomeBaseModel>) {
        dataList = list
    }
}
