/*
 * Fetches a pop-up dialog config for one main tab from a remote resource service and turns the
 * callback API into a suspending result. The tab name, lowercased, is sent as a single "location"
 * context entry together with a fixed resource id and page name. A successful response is parsed
 * from JSON into a pop model, which is tagged with the tab, reported, and returned with the
 * content's identifiers. Null data, unparsable content, a caught exception and the error callback
 * all resume with null.
 */
package com.liulishuo.sprout.homepage.base.datasource

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.utils.SproutLog
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object CommonDialogRepository : ICommonDialogRepository {

    private const val pageName = "MainPage"
    private const val commonDialogId = 10133

    /**
     * The coroutine stays suspended until the callback resumes it, and each branch below resumes
     * exactly once.
     */
    override suspend fun getCommonDialogData(tab: MainTab): DMPManager.WrapIdentifier<UniversalPopModel>? = suspendCoroutine() {
        val contextList = JSONArray()
        // For example, a tab named HOME sends {"name":"location","value":"home"}.
        val data = mapOf("name" to "location", "value" to tab.name.toLowerCase())
        contextList.put(JSONObject(data))
        DMPManager.getRemoteResource(listOf(commonDialogId), pageName, contextList, callback = object : DMPDataCallback {
            override fun onSuccess(resourceData: DMPManager.DMPResourceData?, result: SuccessResult) {
                try {
                    SproutLog.d("get universal pop data", "resourceData:$tab${resourceData?.toString()}")
                    if (resourceData == null) {
                        SproutLog.d("getCommonDialogData", "common dialog data is null")
                        it.resume(null)
                    } else {
                        // Only the first item and its first content are read. A bad index
                        // lands in the catch below and yields null.
                        val item = resourceData[0]
                        val content = item.contents[0]
                        // The JSON comes from the same first content; a null parse result resumes
                        // with null and reports nothing.
                        val popModel = JsonHelper.fromJson<UniversalPopModel>(item.contents[0].resourceContent, UniversalPopModel::class.java)
                        if (popModel != null) {
                            popModel.tabType = tab
                            // The event is reported only after parsing succeeds, just before the
                            // model is returned.
                            DMPManager.reportEvent(item.boxId, content.resourceId, content.strategyId)
                            it.resume(DMPManager.WrapIdentifier(popModel, content.identifiers))
                        } else {
                            it.resume(null)
                        }
                    }
                } catch (e: Exception) {
                    // Only Exception is caught here.
                    SproutLog.e("getCommonDialogData", "common dialog exception", e)
                    it.resume(null)
                }
            }

            override fun onError(errorResult: ErrorResult) {
                SproutLog.d("getCommonDialogData", "common dialog error")
                it.resume(null)
            }

        })
    }
}
