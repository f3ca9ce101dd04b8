/*
 * Wraps the activity list; events may be null as well as empty.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable

data class GameActivityEvents(
  val events: List<GameActivityEvent>?
): SPKeepable
