/*
 * Immutable record of one game activity with its timing, status, icon and description; every field
 * is non-null.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable

/**
 * Multiply startAtSec and endAtSec by 1000 before comparing them with millisecond clocks.
 */
data class GameActivityEvent(
  /**
   * 活动id
   */
  val id: String,
  /**
   * 活动类型
   */
  val type: String,
  /**
   * 活动名称
   */
  val name: String,
  /**
   * 活动开始时间戳（秒）
   */
  val startAtSec: Long,
  /**
   * 活动结束时间戳（秒）
   */
  val endAtSec: Long,
  /**
   * 活动状态
   */
  val status: Int,
  /**
   * 活动图标
   */
  val icon: String,
  /**
   * 活动说明
   */
  val desc: String
):SPKeepable
