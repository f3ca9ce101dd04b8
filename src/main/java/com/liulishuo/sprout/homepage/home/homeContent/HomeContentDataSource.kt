/*
 * Supplies home-screen data by delegating to CommonApi for the study notification and to
 * DMPManager for the dialog and navigation resources. The DMP requests are callback-based, so each
 * is wrapped in suspendCoroutine with a callback class that resumes the continuation. Both
 * constructor arguments have defaults, so callers may pass replacements.
 */
package com.liulishuo.sprout.homepage.home.homeContent

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.homepage.home.model.HomePageNavigationModel
import kotlin.coroutines.suspendCoroutine

class HomeContentDataSource(
    private val homePageApi: CommonApi = Api.createService(CommonApi::class.java),
    private val dmpManager: DMPManager = DMPManager
) : HomeDataSource {

    private val navigationId = 10132
    private val dialogId = 10077
    private val pageName = "MainPage"

    override suspend fun getStudyNotification(): CommonApi.StudyNotification? {
        return homePageApi.getStudyNotification()
    }

    /**
     * The coroutine stays suspended until HomeDialogDataCallback resumes it, and a DMP failure
     * surfaces as an exception thrown from this call.
     */
    override suspend fun getHomeDialogData(): HomePopupUtils.DMPPopupData? =
        suspendCoroutine { continuation ->
            dmpManager.getRemoteResource(
                listOf(dialogId),
                pageName,
                callback = HomeDialogDataCallback(continuation)
            )
        }

    override suspend fun getHomePageNavigationData(): HomePageNavigationModel? =
        suspendCoroutine { continuation ->
            dmpManager.getRemoteResource(
                listOf(navigationId),
                pageName,
                callback = HomePageNavigationDataCallback(continuation)
            )
        }
}
