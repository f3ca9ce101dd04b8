/*
 * Builds analytics side effects for the course page: each function returns a sensor track event
 * whose fields fall back to "default" when no value is given. Lesson status is first turned into a
 * short tracking word.
 */
package com.liulishuo.sprout.course.business

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.sensorsdata.event.SensorEvent

/**
 * Maps each lesson status to its tracking word, e.g. Locked gives "lock".
 */
fun ItemModel.Status.toTrackValue(): String = when(this) {
    ItemModel.Status.Finished -> "relearn"
    ItemModel.Status.Locked -> "lock"
    ItemModel.Status.Unlocked -> "study"
}

/**
 * The page-show event carries only the position; every other field is fixed to "default".
 */
fun pageShowTrack(position: String): CommonSideEffect.Track = CommonSideEffect.Track.Sensor(
        SensorEvent("CoursePageShow")
                .addString("position", position)
                .addString("uri", "default")
                .addString("box_id", "default")
                .addString("strategy_id", "default")
                .addString("resource_id", "default")
)

/**
 * Sends a click event unless eventName is given; any null argument is sent as "default", so
 * callers pass only the fields they know.
 */
fun buildTrack(
        position: String,
        uri: String? = null,
        isStudyButton: Boolean = false,
        skuType: SkuType? = null,
        classType: String? = null,
        lessonId: String? = null,
        lessonName: String? = null,
        status: ItemModel.Status? = null,
        eventName: String = "CoursePageClick",
): CommonSideEffect.Track = CommonSideEffect.Track.Sensor(
        SensorEvent(eventName)
                .addString("position", position)
                .addString("uri", uri ?: "default")
                .addBoolean("is_study_button", isStudyButton)
                .addString("sku_type", skuType?.getName() ?: "default")
                .addString("class_type", classType ?: "default")
                .addString("lesson_id", lessonId ?: "default")
                .addString("lesson_name", lessonName ?: "default")
                .addString("lesson_status", status?.toTrackValue() ?: "default")
                .addString("box_id", "default")
                .addString("strategy_id", "default")
                .addString("resource_id", "default")
)
