/*
 * Describes one video with its category, URLs, titles and duration in seconds, passing
 * ItemType.Moldova to the discover base model.
 */
package com.liulishuo.sprout.homepage.discover.view_model

data class Video(
        val category: MoldovaCategory,
        val coverImageUrl: String,
        val durationSec: Int,
        val id: String,
        val shareImageUrl: String,
        val subTitle: String,
        val title: String,
        val videoUrl: String
) : DiscoverBaseModel(ItemType.Moldova)
