/*
 * Holds the list of CourseGuideModel modules, each carrying its own cards.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class DmpCourseGuideModel(
    val modules: List<CourseGuideModel>
) : SPKeepable
