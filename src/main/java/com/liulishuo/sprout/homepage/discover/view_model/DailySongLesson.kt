package com.liulishuo.sprout.homepage.discover.view_model

/**
 * 歌曲课程
 */
data class DailySongLesson(
    val category: DailySongCategory,
    val coverImageUrl: String,
    /** 课程长度 */
    val durationSec: Int,
    val id: String,
    /** 限免课程 */
    val isFree: Boolean,
    val shareImageUrl: String,
    val subTitle: String,
    val title: String,
    val unlocked: Boolean,
    val videoUrl: String
) : DiscoverBaseModel(ItemType.DailySong)
