/*
 * Sends analytics for the home course page. reportTodayCourses first emits one show action for
 * each entry flag set in TodayCourseData, then purchase exposure events for list rows that need
 * buying, and finally serializes the main and secondary list rows into one JSON array sent as a
 * single get_today_classes action. reportPageAction supplies the fixed home/course parameters for
 * the simple show actions. Each row's second value must be the UIData class matching its type, or
 * the unchecked cast throws a ClassCastException.
 */
package com.liulishuo.sprout.course.ui.viewholder

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainController
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseMainTrainingController
import com.liulishuo.sprout.homepage.home.today_course.ItemTodayCourseSecondaryController
import com.liulishuo.sprout.homepage.home.today_course.MainAdapter
import com.liulishuo.sprout.homepage.home.today_course.SecondaryAdapter
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData
import com.liulishuo.sprout.homepage.home.today_course.trackEvent

/**
 * Wraps trackAction with the fixed category "home" and page_name "course", so callers pass only
 * the action name.
 */
fun reportPageAction(action: String) {
    UmsHelper.trackAction(
        action,
        mapOf(
            "category" to "home",
            "page_name" to "course"
        )
    )
}

/**
 * Reports the exposure events of the today-course page and the list of today's classes.
 */
@Suppress("ComplexMethod")
fun reportTodayCourses(
    uiData: TodayCourseData,
    mainListData: List<Pair<MainAdapter.Type, Any?>>,
    secListData: List<Pair<SecondaryAdapter.Type, Any?>>
) {
    if (uiData.showHavePunchIn) {
        reportPageAction("show_already_punched_in")
    }

    if (uiData.showPunchIn) {
        reportPageAction("show_punch_in")
    }

    if (uiData.showLearnMore) {
        reportPageAction("show_learn_more")
    }

    if (uiData.showHistoryEntry) {
        reportPageAction("show_already_learned")
    }

    if (uiData.showGameEntry) {
        reportPageAction("show_class_hall")
    }

    // The rebuy and to-buy entries send the same show_presale action, differing only in position
    // "1" versus "2", and each also sends a CoursePageShow event with code "1005" and tagUrl; if
    // both flags are set, both pairs fire.
    if (uiData.showReBuyEntry) {
        UmsHelper.trackAction(
            "show_presale",
            mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to uiData.packageLevel.toString(),
                "position" to "1"
            )
        )
        trackEvent(
            "CoursePageShow",
            "1005",
            uiData.tagUrl
        )
    }

    if (uiData.showToBugEntry) {
        UmsHelper.trackAction(
            "show_presale",
            mapOf(
                "category" to "home",
                "page_name" to "course",
                "packageLevel" to uiData.packageLevel.toString(),
                "position" to "2"
            )
        )
        trackEvent(
            "CoursePageShow",
            "1005",
            uiData.tagUrl
        )
    }

    // Normal rows send one "1006" event when needToBuy, with classType and lessonId. Training rows
    // send one per child needing purchase, without class info. Finish rows send nothing, and a
    // null childList sends nothing.
    mainListData.filterNot { it.first == MainAdapter.Type.UnSupport }.forEach {
        when (it.first) {
            MainAdapter.Type.Normal -> {
                val data = it.second as ItemTodayCourseMainController.UIData
                if (data.needToBuy) {
                    trackEvent(
                        "CoursePageShow",
                        "1006",
                        data.buttonUrl,
                        false,
                        classType = data.classType.toString(),
                        lessonId = data.lessonId
                    )
                }
            }
            MainAdapter.Type.Training -> {
                val data = it.second as ItemTodayCourseMainTrainingController.UIData
                data.childList?.forEach { child ->
                    if (child.needToBuy) {
                        trackEvent(
                            "CoursePageShow",
                            "1006",
                            child.buttonUrl
                        )
                    }
                }
            }
            else -> {}
        }
    }

    // UnSupport rows are dropped before the when, so its throwing branch is never reached; it
    // exists only to make the when exhaustive. Finish rows share the Normal UIData class and
    // serialization.
    val mainData = mainListData.filterNot { it.first == MainAdapter.Type.UnSupport }.map {
        when (it.first) {
            MainAdapter.Type.Normal, MainAdapter.Type.Finish -> {
                val data = it.second as ItemTodayCourseMainController.UIData
                val mapItem = JsonObject()
                mapItem.addProperty("className", "aix")
                mapItem.addProperty("classType", data.classType)
                mapItem.addProperty("classId", data.lessonId)
                mapItem.addProperty("completed", data.isRepeatLearn)
                mapItem.addProperty("finished", data.isFinish)
                return@map mapItem
            }
            MainAdapter.Type.Training -> {
                val data = it.second as ItemTodayCourseMainTrainingController.UIData
                val mapItem = JsonObject()
                mapItem.addProperty("className", "aix")
                mapItem.addProperty("classType", data.classType)
                mapItem.addProperty("classId", data.lessonId)
                // A training row has no separate repeat flag, so both completed and finished come
                // from isAllFinished.
                mapItem.addProperty("completed", data.isAllFinished())
                mapItem.addProperty("finished", data.isAllFinished())
                return@map mapItem
            }
            MainAdapter.Type.UnSupport -> throw Exception()
        }
    }
    // Secondary rows are labelled "phonics" and use sessionId as classId, unlike main rows, which
    // use lessonId.
    val secData = secListData.filterNot { it.first == SecondaryAdapter.Type.UnSupport }
        .map {
            return@map it.second as ItemTodayCourseSecondaryController.UIData
        }
        .map {
            val mapItem = JsonObject()
            mapItem.addProperty("className", "phonics")
            mapItem.addProperty("classType", it.classType)
            mapItem.addProperty("classId", it.sessionId)
            mapItem.addProperty("completed", it.isRepeatLearn)
            mapItem.addProperty("finished", it.isFinish)
            return@map mapItem
        }

    // Main rows come first, then secondary rows: two main rows and one secondary give a
    // three-element array with the secondary row last.
    val jsonArray = JsonArray()
    (mainData + secData).forEach {
        jsonArray.add(it)
    }

    // The result is always "true", and classes is sent as a JSON string; with no supported rows it
    // is "[]".
    UmsHelper.trackAction(
        "get_today_classes",
        mapOf(
            "category" to "home",
            "page_name" to "course",
            "packageLevel" to uiData.packageLevel.toString(),
            "result" to "true",
            "classes" to jsonArray.toString()
        )
    )
}
