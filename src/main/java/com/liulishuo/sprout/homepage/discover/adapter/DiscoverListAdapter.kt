/*
 * Feeds the discover page's RecyclerView from one flat list of DiscoverBaseModel items, where each
 * item's itemType picks a layout, a holder class, a bind method and a span width. getItemViewType
 * turns that itemType into its ordinal, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches on the holder class to a private bind method that fills the views
 * and sends clicks to the DiscoverItemCallBack. When attached, the adapter installs a span lookup
 * on the list's GridLayoutManager, so full-width rows, halves, thirds and grid cells share one
 * grid. LeoFM rows also keep a repeating task on their holder, which bind replaces and window
 * detach and attach stop and restart.
 */
package com.liulishuo.sprout.homepage.discover.adapter

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.sprout.R
import com.liulishuo.sprout.homepage.discover.view_model.CategoryExtensionLessonListModel
import com.liulishuo.sprout.homepage.discover.view_model.DailyReaderLesson
import com.liulishuo.sprout.homepage.discover.view_model.DailySongLesson
import com.liulishuo.sprout.homepage.discover.view_model.DailyWordEntryModel
import com.liulishuo.sprout.homepage.discover.view_model.DiscoverBaseModel
import com.liulishuo.sprout.homepage.discover.view_model.DiscoverTitleBarModel
import com.liulishuo.sprout.homepage.discover.view_model.GoodnightStoryModel
import com.liulishuo.sprout.homepage.discover.view_model.Grid
import com.liulishuo.sprout.homepage.discover.view_model.ItemType
import com.liulishuo.sprout.homepage.discover.view_model.LeoFMRecommendModel
import com.liulishuo.sprout.homepage.discover.view_model.Video
import com.liulishuo.sprout.homepage.discover.viewholder.DiscoverExtensionLessonHolder
import com.liulishuo.sprout.utils.LoopTask
import com.liulishuo.sprout.utils.TimeUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * listData is read by every callback, including the span lookup, so it must stay in step with what
 * the RecyclerView was last told; gridColumn sets how many GridView cells share a row, and context
 * is used for all Glide loads.
 */
class DiscoverListAdapter(private val context: Context,
                          private var listData: List<DiscoverBaseModel>,
                          private val onItemClicked: DiscoverItemCallBack,
                          private val gridColumn: Int)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * itemType is the ordinal returned by getItemViewType; any ordinal not matched above falls
     * through to the title bar layout. Moldova and DailySong inflate the same layout but get
     * different holder classes, so onBindViewHolder can tell them apart.
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        val inflate = LayoutInflater.from(parent.context)
        return if (itemType == ItemType.Moldova.ordinal) {
            DiscoverMoldovaHolder(inflate.inflate(R.layout.discover_item_daily_video, parent, false))
        } else if (itemType == ItemType.DailySong.ordinal) {
            DiscoverDailySongHolder(inflate.inflate(R.layout.discover_item_daily_video, parent, false))
        } else if (itemType == ItemType.DailyReader.ordinal) {
            DiscoverDailyReaderHolder(inflate.inflate(R.layout.discover_item_daily_reader, parent, false))
        } else if (itemType == ItemType.DailyWord.ordinal) {
            DiscoverDailyWordHolder(inflate.inflate(R.layout.discover_item_daily_word, parent, false))
        } else if (itemType == ItemType.ExtensionLesson.ordinal) {
            DiscoverExtensionLessonHolder(inflate.inflate(R.layout.discover_item_extension_lesson_layout, parent, false))
        } else if (itemType == ItemType.GoodnightStory.ordinal) {
            DiscoverGoodnightStoryHolder(inflate.inflate(R.layout.discover_item_goodnight_story, parent, false))
        } else if (itemType == ItemType.GridView.ordinal) {
            DiscoverGridViewHolder(inflate.inflate(R.layout.discover_item_grid_view, parent, false))
        } else if (itemType == ItemType.LeoFM.ordinal) {
            DiscoverLeoFMHolder(inflate.inflate(R.layout.discover_item_leo_fm, parent, false))
        } else {
            DiscoverTitleBarViewHolder(inflate.inflate(R.layout.discover_item_title_bar, parent, false))
        }
    }

    override fun getItemCount(): Int = listData.size

    /**
     * Each cast assumes the model's class agrees with its itemType, because the holder was built
     * from that itemType; a model whose class and itemType disagree throws ClassCastException
     * here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = listData[position]
        when (holder) {
            is DiscoverTitleBarViewHolder -> {
                bindTitleBar(holder, model as DiscoverTitleBarModel)
            }
            is DiscoverDailyWordHolder -> {
                bindDailyWord(holder, model as DailyWordEntryModel)
            }
            is DiscoverExtensionLessonHolder -> {
                holder.bindModel(context, onItemClicked, model as CategoryExtensionLessonListModel)
            }
            is DiscoverDailyReaderHolder -> {
                bindDailyReader(holder, model as DailyReaderLesson)
            }
            is DiscoverDailySongHolder -> {
                bindDailySong(holder, model as DailySongLesson)
            }
            is DiscoverMoldovaHolder -> {
                bindMoldova(holder, model as Video)
            }
            is DiscoverGoodnightStoryHolder -> {
                bindGoodnightStory(holder, model as GoodnightStoryModel)
            }
            is DiscoverGridViewHolder -> {
                bindGridView(holder, model as Grid)
            }
            is DiscoverLeoFMHolder -> {
                bindLeoFM(holder, model as LeoFMRecommendModel)
            }
        }
    }

    /**
     * The ordinal is the view type, so the same itemType always maps to the same layout and holder
     * in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return listData[position].itemType.ordinal
    }

    /**
     * Only swaps the list that all callbacks read; the method itself calls no notify method.
     */
    fun updateData(listData: List<DiscoverBaseModel>) {
        this.listData = listData
    }


    /**
     * Precondition: the RecyclerView must already have a GridLayoutManager, or the cast throws.
     * The when covers every ItemType constant without an else, so a new constant will not compile
     * until it is given a span here.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager as GridLayoutManager
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val spanSize = layoutManager.spanCount
                val itemModel = listData[position]
                // Worked example with spanCount 6: full-width types take 6, Moldova and DailySong
                // take 3 (two per row), DailyReader takes 2 (three per row), and GridView with
                // gridColumn 3 takes 2. Integer division rounds down, so with spanCount 4
                // DailyReader gets 1.
                return when (itemModel.itemType) {
                    ItemType.TitleBar,
                    ItemType.DailyWord,
                    ItemType.ExtensionLesson,
                    ItemType.GoodnightStory,
                    ItemType.LeoFM -> {
                        spanSize
                    }
                    ItemType.Moldova, ItemType.DailySong -> {
                        spanSize / 2
                    }
                    ItemType.DailyReader -> {
                        spanSize / 3
                    }
                    ItemType.GridView -> {
                        calcSpanSize(spanSize)
                    }
                }
            }
        }
    }

    /**
     * A gridColumn of 0 would divide by zero, so it falls back to one span per cell; a gridColumn
     * larger than spanSize gives 0.
     */
    private fun calcSpanSize(spanSize: Int): Int {
        if (gridColumn == 0) {
            return 1
        }
        return spanSize / gridColumn
    }

    /**
     * Both branches set visibility each time, so a recycled view never keeps the right title or
     * icon of an earlier model. The click listener is set on the right action container whether or
     * not its contents are shown.
     */
    private fun bindTitleBar(holder: DiscoverTitleBarViewHolder, model: DiscoverTitleBarModel) {
        holder.itemView.findViewById<ImageView>(R.id.iv_left_title_icon).setImageResource(model.leftIconId)
        holder.itemView.findViewById<TextView>(R.id.tv_title).text = model.title
        if (TextUtils.isEmpty(model.rightTitle)) {
            holder.itemView.findViewById<TextView>(R.id.iv_right_title).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.iv_right_icon).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.iv_right_title).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_right_icon).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.iv_right_title).text = model.rightTitle
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_right_action).setOnSingleClickListener {
            onItemClicked.onItemSelected(model)
        }
    }

    /**
     * Precondition: model.clips must not be empty, since the first title is read directly and the
     * tick divides by clips.size.
     */
    private fun bindLeoFM(holder: DiscoverLeoFMHolder, model: LeoFMRecommendModel) {
        // Short month name for a zero-based month
        val monthName = { month: Int -> DateFormatSymbols.getInstance(Locale.ENGLISH).shortMonths[month] }
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(model)
        }
        with(holder.itemView) {
            // Day and month come from the device clock at bind time, not from the model;
            // Calendar.MONTH is zero-based, which matches the shortMonths index.
            val calendar = Calendar.getInstance()
            findViewById<TextView>(R.id.leo_fm_recommend_time_day).text = calendar.get(Calendar.DAY_OF_MONTH).toString()
            findViewById<TextView>(R.id.leo_fm_recommend_time_mouth).text =
                monthName(calendar.get(Calendar.MONTH))
            val audioNameTextSwitcher = findViewById<TextSwitcher>(R.id.leo_fm_recommend_sub_title)
            // A ViewSwitcher holds at most two children and setFactory adds two, so the old
            // children are removed first to let a rebind call setFactory again.
            audioNameTextSwitcher.removeAllViews()
            audioNameTextSwitcher.setFactory {
                TextView(audioNameTextSwitcher.context)
            }
            audioNameTextSwitcher.setText(model.clips[0].title)
            audioNameTextSwitcher.setInAnimation(audioNameTextSwitcher.context, R.anim.leo_fm_audio_name_show)
            audioNameTextSwitcher.setOutAnimation(audioNameTextSwitcher.context, R.anim.leo_fm_audio_name_hide)
            // A recycled holder may still run the task of its previous model; stopping it keeps
            // two tasks from writing to the same switcher.
            val loopTask = holder.loopTask
            if (null != loopTask) {
                loopTask.stop()
            }
            // Index 0 matches the title already shown, so with three clips the ticks show 1, 2, 0,
            // 1 and so on.
            holder.currentIndex = 0

            // The task is built on the main looper because its runnable updates views; its 3000 ms
            // period sets how often the title changes.
            val leoFMLoopTask = LoopTask(
                3000, TimeUnit.MILLISECONDS,
                Looper.getMainLooper()
            )

            // Shows the next clip title on every tick
            leoFMLoopTask.setRunnable(Runnable {
                holder.currentIndex = (holder.currentIndex + 1) % model.clips.size
                audioNameTextSwitcher.setText(model.clips[holder.currentIndex].title)
            })
            leoFMLoopTask.start()
            // Stored on the holder so onViewAttachedToWindow, onViewDetachedFromWindow and the
            // next bind can reach this task.
            holder.loopTask = leoFMLoopTask
        }

    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Resumes the title rotation of a holder reattached without a rebind.
        if (holder is DiscoverLeoFMHolder) {
            val loopTask = holder.loopTask
            loopTask?.stop()
            loopTask?.start()
        }
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // Stops the title rotation while off screen. A new task is created only in bindLeoFM; on
        // reattach the existing task is started again.
        if (holder is DiscoverLeoFMHolder) {
            val loopTask = holder.loopTask
            loopTask?.stop()
        }
    }

    /**
     * Glide cancels any earlier load into the same ImageView, so a late image for a recycled
     * cell's previous model does not replace this one.
     */
    private fun bindGridView(holder: DiscoverGridViewHolder, grid: Grid) {
        Glide.with(context)
            .load(grid.imageUrl)
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_grid_icon))
        holder.itemView.findViewById<TextView>(R.id.tv_grid_title).text = grid.title
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(grid)
        }
    }

    /**
     * Shares its view ids with bindDailySong because both inflate the daily video layout; only
     * this one fills and shows the subtitle.
     */
    private fun bindMoldova(holder: DiscoverMoldovaHolder, video: Video) {
        val cover = video.coverImageUrl
        val option = RequestOptions().placeholder(
            R.mipmap.icon_open_course_loading
        )
        Glide.with(context)
            .load(cover)
            .apply(option)
            .into(holder.itemView.findViewById<ImageView>(R.id.cover))
        holder.itemView.findViewById<TextView>(R.id.tv_video_time).text =
            TimeUtil.formatDuration(video.durationSec)
        holder.itemView.findViewById<TextView>(R.id.tv_video_title).text = video.title
        holder.itemView.findViewById<TextView>(R.id.tv_video_sub_title).visibility = View.VISIBLE
        // Only the first theme and first difficulty are shown; a null or empty list becomes an
        // empty string.
        val first = video.category.theme?.firstOrNull() ?: ""
        val difficulty = video.category.difficulty?.firstOrNull() ?: ""

        // Worked example: theme "Animals" with difficulty "Easy" gives "Animals / Easy"; with no
        // theme it gives "Easy"; with neither it gives an empty subtitle that stays visible.
        val subTitle = if (TextUtils.isEmpty(first)) {
            difficulty
        } else {
            if (TextUtils.isEmpty(difficulty)) {
                first
            } else {
                "$first / $difficulty"
            }
        }
        holder.itemView.findViewById<TextView>(R.id.tv_video_sub_title).text =
            subTitle
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(video)
        }
    }


    private fun bindDailyWord(holder: DiscoverDailyWordHolder, model: DailyWordEntryModel) {
        Glide.with(context)
            .load(model.coverUrl)
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_daily_word))
        // The shown date and time come from the clock at bind time and change only when the row is
        // bound again.
        holder.itemView.findViewById<TextView>(R.id.tv_current_date).text =
            TimeUtil.getCurrentDate() + " " + TimeUtil.getCurrentTime()
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(model)
        }
    }

    private fun bindDailySong(holder: DiscoverDailySongHolder, lesson: DailySongLesson) {
        val cover = lesson.coverImageUrl
        val option = RequestOptions().placeholder(
            R.mipmap.icon_open_course_loading
        )
        Glide.with(context)
            .load(cover)
            .apply(option)
            .into(holder.itemView.findViewById<ImageView>(R.id.cover))
        // This layout's subtitle view is never touched here, so it keeps whatever state the layout
        // or an earlier bind left it in.
        holder.itemView.findViewById<TextView>(R.id.tv_video_time).text =
            TimeUtil.formatDuration(lesson.durationSec)
        holder.itemView.findViewById<TextView>(R.id.tv_video_title).text =
            lesson.title
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(lesson)
        }
    }

    private fun bindDailyReader(holder: DiscoverDailyReaderHolder, lesson: DailyReaderLesson) {
        // Any failure leaves the fields set before it in place and clears the title and click
        // listener, while other later fields keep whatever the recycled view last showed.
        try {
            val cover = lesson.lessonMetadata.coverUrl
            val option = RequestOptions().placeholder(
                R.mipmap.icon_kids_read_loading
            )
            Glide.with(context)
                .load(cover)
                .apply(option)
                .into(holder.itemView.findViewById<ImageView>(R.id.iv_reader_cover))
            // The member label is shown only for lessons that are not free; the value is set on
            // every bind so recycled views cannot keep an old label.
            holder.itemView.findViewById<ImageView>(R.id.iv_member_label).visibility =
                if (lesson.free) View.GONE else View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_reader_title).text =
                lesson.lessonMetadata.title
            holder.itemView.setOnSingleClickListener {
                onItemClicked.onItemSelected(lesson)
            }
        } catch (e: Throwable) {
            // Ignore show error data
            holder.itemView.findViewById<TextView>(R.id.tv_reader_title).text = ""
            holder.itemView.setOnClickListener(null)
        }
    }


    /**
     * Fills the cover, title and subtitle straight from the model, with the same loading
     * placeholder as the video rows.
     */
    private fun bindGoodnightStory(
        holder: DiscoverGoodnightStoryHolder,
        model: GoodnightStoryModel
    ) {
        val cover = model.coverUrl
        val option = RequestOptions().placeholder(
            R.mipmap.icon_open_course_loading
        )
        Glide.with(context)
            .load(cover)
            .apply(option)
            .into(holder.itemView.findViewById<ImageView>(R.id.iv_goodnight_history_cover))
        holder.itemView.findViewById<TextView>(R.id.tv_goodnight_history_title).text =
            model.title
        holder.itemView.findViewById<TextView>(R.id.tv_goodnight_history_subtitle).text =
            model.subtitle
        holder.itemView.setOnSingleClickListener {
            onItemClicked.onItemSelected(model)
        }
    }


}
