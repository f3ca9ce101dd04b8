package com.liulishuo.sprout.homepage.discover.view_model

import com.liulishuo.sprout.SPKeepable

/**
 * 每日一歌课程列表
 */
data class DailySongModel(val lessons: List<DailySongLesson>) : SPKeepable
