/*
 * Turns the DMP callback for the navigation box into a single resume of a suspended coroutine
 * carrying a HomePageNavigationModel or null. onSuccess reads the first content of the first item
 * and parses its resourceContent JSON; unlike the dialog callback, it has no reporting step.
 */
package com.liulishuo.sprout.homepage.home.homeContent

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.HomePageNavigationModel
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Every failure ends in resume(null), including DMP errors, null or empty data and
 * parse errors, so the caller never sees an exception.
 */
class HomePageNavigationDataCallback(
    private val continuation: Continuation<HomePageNavigationModel?>
) : DMPDataCallback {
    override fun onSuccess(data: DMPManager.DMPResourceData?, successResult: SuccessResult) {
        try {
            // The log reads data[0].contents[0] first, so null data throws here and the catch
            // resumes with null before any parse is tried.
            SproutLog.d(
                "get homepage config data",
                "content:${(data!![0].contents[0])}"
            )
            // After data!! above, data is smart-cast to non-null here.
            val content = (data[0].contents[0])
            val result = JsonHelper.fromJson<HomePageNavigationModel>(
                content.resourceContent,
                HomePageNavigationModel::class.java
            )
            if (result != null) {
                continuation.resume(result)
            } else {
                SproutLog.d("getHomePageNavigationData", "data is null")
                continuation.resume(null)
            }
        } catch (e: Exception) {
            SproutLog.e("getHomePageNavigationData", "error", e)
            continuation.resume(null)
        }
    }

    override fun onError(errorResult: ErrorResult) {
        SproutLog.e("getHomePageNavigationData", "error:${errorResult.msg}")
        continuation.resume(null)
    }

}
