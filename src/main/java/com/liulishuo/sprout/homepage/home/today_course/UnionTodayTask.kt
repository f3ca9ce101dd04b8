package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.UserPackageManager

/**
 * 首页综合数据
 */
data class UnionTodayTask(
    val courseTextData: TodayCourseTextModel,
    val punchInCloudData: PunchInData,
    val cloudHallState: CloudHallState,
    val punchInData: PunchInModel,
    val todayCourseData: TodayCourseModel,
    val userPackage: UserPackageManager.UserPackage,
    val gameActivityEvents: GameActivityEvents,
): SPKeepable
