package com.liulishuo.sprout.homepage.home.today_course

import android.util.Base64
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.UserPackageManager
import com.liulishuo.sprout.cloud.CloudApi
import com.liulishuo.sprout.cloud.CloudSetting
import com.liulishuo.sprout.cloud.createCloudSetting
import com.liulishuo.sprout.jsonparse.GsonCommonUtils
import java.net.URLDecoder

class TodayCourseViewModel {
    val mainAdapter by lazy { MainAdapter() }
    private val cloudHallStateManager by lazy {
        // With no current user, the login falls back to an empty string.
        createCloudSetting(SproutApplication.getApp(), "/sprout/class-hall/class-hall-show-state.json", UserManager.currentUser()?.login?:"", CloudSetting.CloudType.Public)
    }

    inner class TodayTaskRequest(val isRefresh: Boolean) {

        private suspend fun releaseCloudHall() {
            try {
                // Errors from clearing are swallowed, so callers continue either way.
                cloudHallStateManager.clear().execute()
            } catch (e: Exception) {
            }

        }

        private suspend fun TodayCourseApi.apiDataOf() = fetchTodayTasks(isRefresh)

        private suspend fun TodayCourseApi.punchInDataOf() = fetchPunchIn()

        //读取
        private suspend fun TodayCourseApi.punchInCloudDataOf(): PunchInData {

            return try {
                val res = fetchPunchInCloud() as CloudApi.Data
                // The stored content is Base64 of URL-encoded JSON, so it is unwrapped in reverse
                // order: Base64 first, then URL-decoding as UTF-8.
                val decodeReturnData = String(Base64.decode(res.content, Base64.DEFAULT))
                val json =
                    URLDecoder.decode(decodeReturnData, "UTF-8")
                GsonCommonUtils.fromJson(json, PunchInData::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, including the cast above failing or malformed JSON, yields
                // PunchInData(0, 0) instead of throwing.
                PunchInData(0, 0)
            }
        }

        private suspend fun TodayCourseApi.gameActivityEventsOf() = fetchGameActivityEvents()

        private suspend fun originRequest(api: TodayCourseApi) = api.requestOrigin()

        private suspend fun packageData() = UserPackageManager.getUserPackage(true)

    }
}
