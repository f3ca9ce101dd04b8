/*
 * Lists every kind of row the ItemAdapter can show and builds the matching view holder for each.
 * The adapter uses an entry's ordinal as the RecyclerView view type and turns it back into an
 * entry with values()[type]. The order of entries therefore defines the view type numbers.
 */
package com.liulishuo.sprout.adapter

import android.content.Context
import android.view.ViewGroup
import com.liulishuo.sprout.course.ui.viewholder.CommonTailLogoViewHolder
import com.liulishuo.sprout.course.ui.viewholder.CourseJoinClassViewHolder
import com.liulishuo.sprout.course.ui.viewholder.CourseLiveEntryViewHolder
import com.liulishuo.sprout.course.ui.viewholder.CourseRestTimeViewHolder
import com.liulishuo.sprout.course.ui.viewholder.CourseTodayViewHolder
import com.liulishuo.sprout.course.ui.viewholder.CourseTrialEntryViewHolder
import com.liulishuo.sprout.homepage.discover.ui.ExtensionViewHolder
import com.liulishuo.sprout.trailsession.ui.AixViewHolder
import com.liulishuo.sprout.trailsession.ui.HeaderViewHolder
import com.liulishuo.sprout.trailsession.ui.PhonicsViewHolder

/**
 * For example, a CourseLiveEntry item reports view type 5, and values()[5] is CourseLiveEntry
 * again, which creates a CourseLiveEntryViewHolder.
 */
enum class ItemType {
    TrailSessionHeader {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            HeaderViewHolder(context, parent)
    },
    TrailSessionAix {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            AixViewHolder(context, parent)
    },
    TrailSessionPhonics {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            PhonicsViewHolder(context, parent)
    },
    CourseRestTime {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CourseRestTimeViewHolder(context, parent)
    },
    CourseJoinClass {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CourseJoinClassViewHolder(context, parent)
    },
    CourseLiveEntry {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CourseLiveEntryViewHolder(context, parent)
    },
    CourseTodayCourse {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CourseTodayViewHolder(context, parent)
    },
    /**
     * The empty parentheses call the same no-argument constructor as the entries above.
     */
    CourseTrialEntry() {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CourseTrialEntryViewHolder(context, parent)
    },
    CommonTailLogo() {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            CommonTailLogoViewHolder(context, parent)
    },
    /**
     * Entries added after this one leave the existing view type numbers unchanged.
     */
    ExtensionLesson() {
        override fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *> =
            ExtensionViewHolder(context, parent)
    };


    /**
     * Each entry returns a holder typed with wildcards. The adapter casts it to
     * ItemViewHolder<IViewModel, ItemModel> and relies on the item and the registered view model
     * matching the holder's own types.
     */
    abstract fun viewHolder(context: Context, parent: ViewGroup): ItemViewHolder<*, *>
}
