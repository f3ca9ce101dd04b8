/*
 * Pairs a level id with its prepare-lesson header and lesson items, serializable through
 * kotlinx.serialization.
 */
package com.liulishuo.sprout.trailsession

import com.liulishuo.sprout.adapter.ItemModel
import kotlinx.serialization.Serializable

@Serializable
data class TrailSession(
    val levelId: String,
    val prepareLesson: ItemModel.TrailSessionHeader,
    val lessons: List<ItemModel>
)
