package com.liulishuo.dmp.report

import android.content.Context
import com.liulishuo.dmp.callback.DMPCallback
import com.liulishuo.dmp.constant.DMPConstants
import com.liulishuo.dmp.constant.DMPContext
import com.liulishuo.dmp.constant.getLocalResourceUrl
import com.liulishuo.dmp.constant.getRemoteResourceUrl
import com.liulishuo.dmp.constant.getUploadDataUrl
import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.FailureResult
import com.liulishuo.dmp.model.RemoteResourcePositionCache
import com.liulishuo.dmp.model.ResContentFiltersBean
import com.liulishuo.dmp.model.ResourceBean
import com.liulishuo.dmp.model.RussellParams
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.dmp.network.Request
import com.liulishuo.dmp.utils.DMPStorage
import com.liulishuo.dmp.utils.LLog
import com.liulishuo.dmp.utils.ParseUtils
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The work behind [DMP]. Resource slots ("boxes") are asked of the DMP server per page; each
 * content comes with a frequency limit per period, and the contents a user has already been shown
 * that often in the current period are left out of the answer. The shows are counted with
 * [updateCounts] and kept per user in [DMPStorage]. Local resources ([requestBoxes]) are kept per
 * box and picked by their rules on the caller's parameters ([requestBox]).
 *
 * Answers: a 2xx whose JSON "code" is 0 is a success, another code a failure (the server's "msg"
 * says why), and anything else (no network, other HTTP status, unreadable body) an error.
 * Callbacks run on OkHttp's threads.
 */
internal object DMPImpl {

    private const val TAG = "LLS.DMP"

    private const val CODE_OK = "0"

    /** Per user: the frequency caches of their boxes, by box id. */
    private val positions = ConcurrentHashMap<String, ConcurrentHashMap<String, RemoteResourcePositionCache>>()

    /** The local resources of each box, as the server last sent them. */
    private val localResources = ConcurrentHashMap<Int, JSONArray>()

    fun init(context: Context, appid: String, params: DMP.DMPInitParams, client: OkHttpClient?) {
        DMPContext.initWithContext(context)
        DMPContext.APP_ID = appid
        DMPContext.isDebug = params.debug
        DMPContext.retryCount = params.maxRetries
        DMPContext.timeoutMillis = params.timeOutMs
        LLog.enabled = params.openLog
        client?.let { Request.setHttpClient(it) }
        DMPContext.enabled = true
    }

    fun report(russellParams: RussellParams, params: JSONObject, callback: DMPCallback?) {
        post({ getUploadDataUrl() }, russellParams, params, callback) { code, msg, data ->
            callback?.onSuccess(SuccessResult(code, msg, data))
        }
    }

    fun request(russellParams: RussellParams, userId: String, boxIds: List<Int>, pageName: String, callback: DMPCallback?): Request =
        request(russellParams, userId, boxIds, pageName, null, null, callback)

    fun request(
        russellParams: RussellParams, userId: String, boxIds: List<Int>, pageName: String,
        dimensions: JSONArray?, callback: DMPCallback?
    ): Request = request(russellParams, userId, boxIds, pageName, dimensions, null, callback)

    fun request(
        russellParams: RussellParams, userId: String, boxIds: List<Int>, pageName: String,
        dimensions: JSONArray?, identifier: JSONObject?, callback: DMPCallback?
    ): Request {
        val body = JSONObject()
            .put("userId", userId)
            .put("boxIds", JSONArray(boxIds))
            .put("pageName", pageName)
            .put("dimensions", dimensions)
            .put("identifier", identifier)
            .put("sdkVersion", DMPConstants.SDK_VERSION)
        return post({ getRemoteResourceUrl() }, russellParams, body, callback) { code, msg, data ->
            callback?.onSuccess(SuccessResult(code, msg, withinFrequency(userId, data)))
        }
    }

    /**
     * Counts one show of [resourceId] (under [strategyId]) in box [boxId] for [userId]. The count
     * starts again when the content's period is over or its strategy changed.
     */
    fun updateCounts(userId: String, boxId: Int, resourceId: Int, strategyId: Int) {
        val filter = filterOf(userId, boxId, resourceId, strategyId)
        synchronized(filter) {
            val now = System.currentTimeMillis() / 1000
            if (filter.count == 0 || !filter.inPeriod(now)) {
                filter.count = 0
                filter.startTimeSec = now
            }
            filter.count++
        }
        DMPStorage.storage.saveUserData(userId, positionsOf(userId))
    }

    fun removeUser(userId: String) {
        positions.remove(userId)
        DMPStorage.storage.clearUserData(userId)
    }

    /** Picks the first local resource of [boxId] whose rule holds for [params] (no rule: always). */
    fun requestBox(boxId: Int, params: HashMap<String, Any>, callback: DMPCallback? = null) {
        val resources = localResources[boxId]
        if (resources == null) {
            requestBoxes(listOf(boxId), object : DMPCallback {
                override fun onSuccess(successResult: SuccessResult) = pick(boxId, localResources[boxId] ?: JSONArray(), params, callback)

                override fun onFailure(failureResult: FailureResult) {
                    callback?.onFailure(failureResult)
                }

                override fun onError(errorResult: ErrorResult) {
                    callback?.onError(errorResult)
                }
            })
        } else {
            pick(boxId, resources, params, callback)
        }
    }

    /** Loads the local resources of [boxIds] and keeps them for [requestBox]. */
    fun requestBoxes(boxIds: List<Int>, callback: DMPCallback?) {
        val body = JSONObject().put("appId", DMPContext.APP_ID).put("boxIds", JSONArray(boxIds))
        post({ getLocalResourceUrl() }, null, body, callback) { code, msg, data ->
            for (i in 0 until data.length()) {
                val box = data.optJSONObject(i) ?: continue
                localResources[box.optInt("boxId")] = box.optJSONArray("resources") ?: JSONArray()
            }
            callback?.onSuccess(SuccessResult(code, msg, data))
        }
    }

    private fun pick(boxId: Int, resources: JSONArray, params: HashMap<String, Any>, callback: DMPCallback?) {
        for (i in 0 until resources.length()) {
            val resource = resources.optJSONObject(i) ?: continue
            val rule = resource.optJSONObject("rule")
            if (rule == null || ParseUtils.evaluateRule(rule, params) == true) {
                val bean = ResourceBean(resource.optLong("resId"), resource.optString("resContent"))
                callback?.onSuccess(SuccessResult(CODE_OK, "ok", JSONArray().put(resource), bean))
                return
            }
        }
        callback?.onFailure(FailureResult("404", "no resource of box $boxId matches"))
    }

    /** The boxes of [data] without the contents shown to [userId] as often as their limit allows. */
    private fun withinFrequency(userId: String, data: JSONArray): JSONArray {
        val now = System.currentTimeMillis() / 1000
        for (i in 0 until data.length()) {
            val box = data.optJSONObject(i) ?: continue
            val contents = box.optJSONArray("contents") ?: continue
            val kept = JSONArray()
            for (j in 0 until contents.length()) {
                val content = contents.optJSONObject(j) ?: continue
                val filter = filterOf(userId, box.optInt("boxId"), content.optInt("resourceId"), content.optInt("strategyId"))
                val limit = content.optInt("frequencyLimit")
                val exhausted = synchronized(filter) {
                    filter.frequencyPeriodSec = content.optInt("frequencyPeriodSec")
                    limit > 0 && filter.inPeriod(now) && filter.count >= limit
                }
                if (exhausted) LLog.d(TAG, "content ${content.optInt("resourceId")} reached its limit") else kept.put(content)
            }
            box.put("contents", kept)
        }
        return data
    }

    private fun ResContentFiltersBean.inPeriod(now: Long) = frequencyPeriodSec <= 0 || now - startTimeSec < frequencyPeriodSec

    private fun positionsOf(userId: String): ConcurrentHashMap<String, RemoteResourcePositionCache> =
        positions.getOrPut(userId) {
            ConcurrentHashMap<String, RemoteResourcePositionCache>().apply {
                DMPStorage.storage.loadUserData(userId).forEach { (box, cache) ->
                    if (cache is RemoteResourcePositionCache) put(box, cache)
                }
            }
        }

    /** The filter of one content; a content under a new strategy starts a fresh count. */
    private fun filterOf(userId: String, boxId: Int, resourceId: Int, strategyId: Int): ResContentFiltersBean {
        val position = positionsOf(userId).getOrPut(boxId.toString()) { RemoteResourcePositionCache(resPositionId = boxId) }
        val filters = position.getResourceFilterMap()
        val filter = filters.getOrPut(resourceId.toString()) { ResContentFiltersBean(resourceId, strategy = strategyId) }
        if (filter.strategy == strategyId) return filter
        return ResContentFiltersBean(resourceId, strategy = strategyId).also { filters[resourceId.toString()] = it }
    }

    private fun post(
        url: () -> String, russellParams: RussellParams?, body: JSONObject, callback: DMPCallback?,
        onOk: (code: String, msg: String, data: JSONArray) -> Unit
    ): Request {
        if (!DMPContext.enabled) {
            callback?.onError(ErrorResult("-1", "DMP.init has not run"))
            return Request.finished()
        }
        val headers = russellParams?.let {
            mapOf(
                "Authorization" to "Bearer ${it.token}", "token" to it.token, "appId" to it.appId,
                "deviceId" to it.deviceId, "sDeviceId" to it.sDeviceId
            )
        }.orEmpty()
        return try {
            Request.post(url(), headers, body) { reply ->
                when (reply) {
                    is Request.Reply.Failure -> callback?.onError(ErrorResult("-1", "network error", reply.error.toString()))
                    is Request.Reply.Answer -> answer(reply, callback, onOk)
                }
            }
        } catch (e: IllegalArgumentException) {
            callback?.onError(ErrorResult("-1", "bad request", e.toString()))
            Request.finished()
        }
    }

    private fun answer(reply: Request.Reply.Answer, callback: DMPCallback?, onOk: (String, String, JSONArray) -> Unit) {
        if (reply.code !in 200..299) {
            callback?.onError(ErrorResult(reply.code.toString(), "HTTP ${reply.code}", reply.body))
            return
        }
        val json = try {
            JSONObject(reply.body)
        } catch (e: Exception) {
            callback?.onError(ErrorResult("-2", "unreadable answer", e.toString()))
            return
        }
        val code = json.opt("code")?.toString() ?: ""
        val msg = json.optString("msg")
        val data = json.optJSONArray("data") ?: JSONArray()
        LLog.d(TAG, "answer $code $msg")
        if (code == CODE_OK) onOk(code, msg, data) else callback?.onFailure(FailureResult(code, msg, data))
    }
}
