/*
 * Pairs a module title with the list of Cards it contains.
 */
package com.liulishuo.sprout.homepage.home.model

import com.liulishuo.sprout.SPKeepable

data class CourseGuideModel(
    val moduleTitle: String,
    val cards: List<Cards>
) : SPKeepable
