/*
 * The callbacks CourseJoinClassViewHolder calls, where isTrial is true for AixTrial and
 * AixOrPhonics users.
 */
package com.liulishuo.sprout.course.ui.viewholder

import com.liulishuo.sprout.adapter.IViewModel

interface ICourseJoinClass : IViewModel {

    fun onDeleteClick()

    fun onJoinClick(isTrial: Boolean)

    fun onJoinGroupShow(isTrial: Boolean)

}
