/*
 * Loads today's course screen data and records that the class hall was shown. getTodayCourseUIData
 * makes one call to the union today-task endpoint. It splits the response into course, package,
 * text and punch-in parts, builds a main and a secondary list from the same three inputs, and
 * passes everything to toUIData. setHallShown writes to a cloud setting that is created lazily on
 * first use and shared by later calls.
 */
package com.liulishuo.sprout.course.datasource

import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.cloud.CloudSetting
import com.liulishuo.sprout.cloud.ICloudSetting
import com.liulishuo.sprout.cloud.cloudSetting
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseApiUnion
import com.liulishuo.sprout.homepage.home.today_course.TodayCourseData
import com.liulishuo.sprout.homepage.home.today_course.toMainList
import com.liulishuo.sprout.homepage.home.today_course.toSecList
import com.liulishuo.sprout.homepage.home.today_course.toUIData
import com.liulishuo.sprout.utils.SproutLog

class TodayCourseRepository: ITodayCourseRepository {
    private val TAG = "TodayCourseRepository"

    override suspend fun getTodayCourseUIData(refresh: Boolean): TodayCourseData {
        val service = Api.createFullApi(TodayCourseApiUnion::class.java)
        // The refresh flag goes to the server call as needRefresh and is also passed through to
        // toUIData.
        val unionTodayTask = service.getUnionTodayTask(needRefresh = refresh)
        SproutLog.i(TAG, "getBFFService result: $unionTodayTask")

        val courseModel = unionTodayTask.todayCourseData
        val userPackage = unionTodayTask.userPackage
        val textData = unionTodayTask.courseTextData
        val punchInData = unionTodayTask.punchInCloudData
        val punchInLocalData = unionTodayTask.punchInData
        // Both lists are derived from the same course, package and text data and differ only in
        // which builder is used.
        val mainAdapterList = toMainList(courseModel, userPackage, textData)
        val secondaryAdapterList = toSecList(courseModel, userPackage, textData)
        // Argument order must match toUIData's parameters. The first argument reads
        // unionTodayTask.todayCourseData, the same object held in courseModel.
        return toUIData(
            unionTodayTask.todayCourseData,
            userPackage,
            mainAdapterList,
            secondaryAdapterList,
            punchInData,
            punchInLocalData,
            textData,
            unionTodayTask.cloudHallState,
            unionTodayTask.gameActivityEvents,
            refresh
        )
    }

    override suspend fun setHallShown() {
        // The commit result is only subscribed to, with no handlers, and this function does not
        // inspect its outcome.
        cloudSetting.edit().putBoolean("show", true).commitAsync().subscribe()
    }

    /**
     * Because of the lazy initialisation, the user login is read once, on first access, and kept
     * for this repository's lifetime. An empty string is passed when there is no last user.
     */
    private val cloudSetting: ICloudSetting by lazy {
        SproutApplication.instance.cloudSetting(
            "/sprout/class-hall/class-hall-show-state.json",
            UserManager.getLastUser()?.login ?: "",
            CloudSetting.CloudType.Public
        )
    }
}
