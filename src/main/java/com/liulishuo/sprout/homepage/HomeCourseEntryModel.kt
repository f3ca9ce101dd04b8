/*
 * Home course-entry item, holding the user's package and a join-class flag string, tagged
 * COURSE_ENTRY.
 */
package com.liulishuo.sprout.homepage

import com.liulishuo.sprout.UserPackageManager
import kotlinx.serialization.Serializable

@Serializable
data class HomeCourseEntryModel(val userPackage: UserPackageManager.UserPackage,
                                val joinClassFlag: String) : HomeBaseModel(HomeViewType.COURSE_ENTRY)
