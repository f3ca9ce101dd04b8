/*
 * Builds and sends one SensorEvent named by the page, with eleven properties. Any optional
 * argument left null is sent as the string "default", and box, strategy and resource ids are
 * always "default". Every event therefore carries the same keys.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.adapter.ItemModel
import com.liulishuo.sprout.course.business.SkuType
import com.liulishuo.sprout.course.business.toTrackValue
import com.liulishuo.sprout.sensorsdata.event.SensorEvent

/**
 * Only pageName and position are required; callers pass the other arguments by name as needed.
 */
fun trackEvent(
    pageName: String,
    position: String,
    uri: String? = null,
    isStudyButton: Boolean = false,
    skuType: SkuType? = null,
    classType: String? = null,
    lessonId: String? = null,
    lessonName: String? = null,
    status: ItemModel.Status? = null
) {
    // Example: trackEvent("home", "card") sends is_study_button false and every other optional
    // property as "default". track() runs only after all properties are added.
    SensorEvent(pageName)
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
        .track()
}
