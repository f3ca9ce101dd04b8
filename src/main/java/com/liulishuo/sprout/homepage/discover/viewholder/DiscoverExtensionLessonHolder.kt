/*
 * Binds a list of lesson categories to a text indicator paired with a paging banner, where each
 * banner page shows up to three lesson cards from one category. bindModel links the indicator and
 * the banner so that each one follows the other, sets up the banner's pager, gives it a page
 * factory, then passes it the results and starts it. The page factory builds each card through
 * buildLessonView. That method reads inflater, mContext and itemCallBack, so bindModel must set
 * them before any page is built. Clicking a card passes its lesson model to the item callback.
 */
package com.liulishuo.sprout.homepage.discover.viewholder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.discover.adapter.DiscoverItemCallBack
import com.liulishuo.sprout.homepage.discover.view_model.CategoryExtensionLessonListModel
import com.liulishuo.sprout.homepage.discover.view_model.ExtensionLessonModel
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.onClick
import com.liulishuo.sprout.view.IndicatorView
import com.liulishuo.sprout.view.bannerview.BannerView

class DiscoverExtensionLessonHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * These lateinit fields are set only in bindModel, and reading one before that throws.
     */
    private lateinit var inflater: LayoutInflater
    private lateinit var mContext: Context
    private lateinit var itemCallBack: DiscoverItemCallBack


    //是否已经填充完数据 屏蔽二次数据填充
    private var bound = false

    fun bindModel(context: Context, itemCallBack: DiscoverItemCallBack, model: CategoryExtensionLessonListModel) {
        // Once the flag is set, every later call returns here, even one with a different model.
        if (bound) return
        bound = true
        inflater = LayoutInflater.from(context)
        this.mContext = context
        this.itemCallBack = itemCallBack
        // Titles keep the order of results, so indicator index and banner page index match.
        val supportStyleList = Array(model.results.size) { model.results[it].categoryName }
        // The indicator labels take their typeface and text size from tv_support_style, so they
        // look the same as that text.
        itemView.findViewById<IndicatorView>(R.id.iv_extension_lesson).setTextsAndTypeface(supportStyleList,
                itemView.findViewById<TextView>(R.id.tv_support_style).typeface, itemView.findViewById<TextView>(R.id.tv_support_style).textSize)
        // Picking an indicator label moves the banner to the page with the same index.
        itemView.findViewById<IndicatorView>(R.id.iv_extension_lesson).setOnIndicatorChangedListener(object : IndicatorView.OnIndicatorChangedListener {
            override fun onIndexChanged(oldIndex: Int, newIndex: Int) {
                itemView.findViewById<BannerView>(R.id.bv_extension_lesson).setCurrentItem(newIndex)
            }
        })
        // The 10dp page gap is converted to pixels, and the pager keeps up to three built pages on
        // each side of the current one.
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).viewPager.pageMargin = DensityUtil.dip2px(context, 10F)
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).viewPager.offscreenPageLimit = 3
        // With clipChildren false, the banner's child views can draw outside its bounds.
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).clipChildren = false
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).setViewFactory { item, position, container ->
            val view = inflater.inflate(R.layout.discover_item_extension_lesson_container, itemView as ViewGroup, false)
            val ll_extension_lesson_container = view.findViewById<LinearLayout>(R.id.ll_extension_lesson_container)
            SproutLog.d("model.results[position].lessons", "size " + model.results[position].lessons)
            // A page shows at most three cards: a category with five lessons shows lessons 0, 1
            // and 2, and one with a single lesson shows only lesson 0.
            if (model.results[position].lessons.isNotEmpty())
                ll_extension_lesson_container.addView(buildLessonView(ll_extension_lesson_container, model.results[position].lessons[0]))
            if (model.results[position].lessons.size > 1)
                ll_extension_lesson_container.addView(buildLessonView(ll_extension_lesson_container, model.results[position].lessons[1]))
            if (model.results[position].lessons.size > 2)
                ll_extension_lesson_container.addView(buildLessonView(ll_extension_lesson_container, model.results[position].lessons[2]))
            ll_extension_lesson_container
        }

        // When the banner changes page by itself or by a swipe, the indicator moves to the same
        // index.
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).setOnBannerPageChangeListener(object : BannerView.OnBannerPageChangeListener {
            override fun onBannerPageSelected(index: Int) {
                itemView.findViewById<IndicatorView>(R.id.iv_extension_lesson).setIndex(index)
            }
        })
        // The pages come from model.results in the same order as the indicator titles.
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).setDataList(model.results)
        itemView.findViewById<BannerView>(R.id.bv_extension_lesson).start()
    }

    private fun buildLessonView(layout: LinearLayout, model: ExtensionLessonModel): View {
        val view = inflater.inflate(R.layout.discover_item_extension_lesson, layout, false)
        // Glide shows the loading placeholder until the cover arrives and rounds its corners by
        // 8dp, converted to pixels.
        Glide.with(mContext)
                .load(model.lessonMetadata.coverUrl)
                .apply(RequestOptions()
                        .placeholder(R.mipmap.icon_open_course_loading)
                        .transform(RoundedCorners(DensityUtil.dip2px(mContext, 8F)))
                )
                .into(view.findViewById(R.id.iv_extension_cover) as ImageView)
        view.findViewById<TextView>(R.id.tv_extension_title).text = model.lessonMetadata.title
        // A sellType of 2 shows the group flag and hides the other flag, and any other value does
        // the reverse, so exactly one of the two is visible.
        view.findViewById<TextView>(R.id.tv_extension_group_flag).visibility = if (model.sellType == 2) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tv_extension_flag).visibility = if (model.sellType == 2) View.GONE else View.VISIBLE
        val tags = model.lessonMetadata.tags
        // The last tag goes to tv_extension_num, and all earlier tags are joined with " | ": tags
        // [a, b, c] give "a | b" and "c", while a single tag leaves this text empty.
        view.findViewById<TextView>(R.id.tv_extension_tags).text = tags.subList(0, tags.size - 1).joinToString(" | ")
        view.findViewById<TextView>(R.id.tv_extension_num).text = tags.last()
        // Clicking a card logs the model and passes it to itemCallBack.onItemSelected.
        view.onClick {
            SproutLog.d("extension lesson onClickListener", "item $model")
            itemCallBack.onItemSelected(model)
        }

        return view
    }
}
