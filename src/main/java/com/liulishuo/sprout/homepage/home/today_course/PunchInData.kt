/*
 * Pairs a punch-in start time with its expiry time, both stored as Longs.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable

data class PunchInData(val punchInStartTime: Long, val punchInExpireTime: Long):SPKeepable
