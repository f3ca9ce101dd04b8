/*
 * Turns the DMP callback for the home dialog box into a single resume of a suspended coroutine.
 * onSuccess takes the first item's first content, reports it, parses its JSON into DMPPopupData
 * and resumes with it. A null parse result, any thrown exception and onError all resume with an
 * exception instead.
 */
package com.liulishuo.sprout.homepage.home.homeContent

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class HomeDialogDataCallback(
    private val continuation: Continuation<HomePopupUtils.DMPPopupData?>
) : DMPDataCallback {
    override fun onSuccess(data: DMPManager.DMPResourceData?, successResult: SuccessResult) {
        SproutLog.d("MainActivity", "resourceData = $data")
        // If data is null, data!! throws, and the catch below turns that into resumeWithException
        // rather than a crash.
        try {
            val dmpResourceDataItem: DMPManager.DMPResourceDataItem =
                data!![0]
            // 上报展示
            val content: DMPManager.Content =
                dmpResourceDataItem.contents[0]
            // The event is reported before parsing, so it is sent even when the JSON later fails
            // to parse.
            DMPManager.reportEvent(
                dmpResourceDataItem.boxId,
                content.resourceId,
                content.strategyId
            )
            val resourceContent = content.resourceContent
            var dmpPopupData =
                JsonHelper.fromJson<HomePopupUtils.DMPPopupData>(
                    resourceContent,
                    HomePopupUtils.DMPPopupData::class.java
                )
            if (dmpPopupData != null) {
                // strategyId on the popup data is filled from the content's resourceId, converted
                // to a string.
                dmpPopupData.strategyId = "${content.resourceId}"
                continuation.resume(dmpPopupData)
                return
            }

            SproutLog.d("HomePopupUtils", "showUpdateAlert")
            continuation.resumeWithException(Exception("home dialog data is null"))
        } catch (e: Exception) {
            SproutLog.e(
                "DMPManager", "DMP resourceContent to HomePopupUtils.DMPPopupData error", e
            )
            continuation.resumeWithException(e)
        }
    }

    override fun onError(errorResult: ErrorResult) {
        SproutLog.i("DMPManager", "DMP error: " + errorResult.msg)
        continuation.resumeWithException(Exception(errorResult.msg))
    }
}
