/*
 * Bundles one course's display state: the course, package and text models, the cloud hall state,
 * Boolean flags for which entries show, and the re-buy and game-activity texts.
 */
package com.liulishuo.sprout.homepage.home.today_course

import com.liulishuo.sprout.UserPackageManager
import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field when decoding, and each
 * nested type must be serializable too.
 */
@Serializable
data class TodayCourseData(
        var todayCourseModel: TodayCourseModel,
        var packageData: UserPackageManager.UserPackage,
        var courseTextData: TodayCourseTextModel,
        var cloudHallState: CloudHallState,
        var showReBuyEntry: Boolean, // 显示复购的入口
        var reBuyText: String,
        var showGameEntry: Boolean,
        var showHistoryEntry: Boolean,
        var showLearnMore: Boolean,
        var showMain: Boolean,
        var showSecondary: Boolean,
        var showPunchIn: Boolean,
        var showToBugEntry: Boolean,
        var showHavePunchIn: Boolean,
        var packageLevel: Int,
        var finishTodayTask: Boolean,
        var tagUrl: String,
        var showGameActivityEvent: Boolean,
        var gameActivityEventContent: String,
        var gameActivityEventImg: String,
        var showRefreshFinish: Boolean,
)
