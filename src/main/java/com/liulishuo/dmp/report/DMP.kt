package com.liulishuo.dmp.report

import android.content.Context
import com.liulishuo.dmp.callback.DMPCallback
import com.liulishuo.dmp.model.RussellParams
import com.liulishuo.dmp.network.Request
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton facade: every public call forwards to DMPImpl or Request with no checks of its own.
 */
object DMP {

    /**
     * timeOutMs is fixed at construction, 30000 ms being 30 seconds; the other options stay
     * mutable.
     */
    class DMPInitParams constructor(
        var openLog: Boolean = false,
        var debug: Boolean = false,
        var maxRetries: Int = 2,
        val timeOutMs: Int = 30000
    )

    /**
     * DMP init api
     *
     * @param context       即 Application.
     * @param appid         应用id.
     * @param dmpInitParams 初始化参数.
     * @param client        自定义的 OkHttpClient, 默认为 null.
     */
    fun init(
        context: Context,
        appid: String,
        dmpInitParams: DMPInitParams,
        client: OkHttpClient? = null
    ) {
        DMPImpl.init(context, appid, dmpInitParams, client)
    }

    /**
     * Hands the client straight to Request, not through DMPImpl.
     */
    fun setHttpClient(client: OkHttpClient) {
        Request.setHttpClient(client)
    }

    /**
     * 上报维度.
     *
     * @param russellParams russell接口所需参数.
     * @param params        需要上报的维度数据.
     * @param callback      完成或者失败回调.
     */
    fun report(
        russellParams: RussellParams,
        params: JSONObject,
        callback: DMPCallback? = null
    ) {
        DMPImpl.report(russellParams, params, callback)
    }

    /**
     * 请求box.
     *
     * @param russellParams russell接口所需参数.
     * @param userId        用户id.
     * @param boxIds        需要请求的box id.
     * @param pageName      页面名.
     * @param callback      完成或者失败回调.
     * @return request对象.
     */
    fun request(
        russellParams: RussellParams,
        userId: String,
        boxIds: List<Int>,
        pageName: String,
        callback: DMPCallback? = null
    ): Request {
        return DMPImpl.request(russellParams, userId, boxIds, pageName, callback)
    }

    /**
     * With a fifth positional argument, a JSONArray picks this overload and a DMPCallback picks
     * the one above.
     */
    fun request(
        russellParams: RussellParams,
        userId: String,
        boxIds: List<Int>,
        pageName: String,
        dimensions: JSONArray? = null,
        callback: DMPCallback? = null
    ): Request {
        return DMPImpl.request(russellParams, userId, boxIds, pageName, dimensions, callback)
    }

    /**
     * 请求box.
     *
     * @param russellParams russell接口所需参数.
     * @param userId        用户id.
     * @param boxIds        需要请求的box id.
     * @param pageName      页面名.
     * @param dimensions    额外的上报数据
     * @param callback      完成或者失败回调.
     * @return request对象.
     */
    fun request(
        russellParams: RussellParams,
        userId: String,
        boxIds: List<Int>,
        pageName: String,
        dimensions: JSONArray? = null,
        identifier: JSONObject? = null,
        callback: DMPCallback? = null
    ): Request {
        // Also forwards identifier; a null dimensions or identifier goes to DMPImpl unchanged.
        return DMPImpl.request(
            russellParams, userId, boxIds, pageName, dimensions,
            identifier, callback
        )
    }

    /**
     * 修改频率周期内的计数.
     *
     * @param userId 用户id.
     */
    fun updateCounts(userId: String, count: Int, type: Int, seconds: Int) {
        // count, type and seconds are forwarded unchanged; no range check happens here.
        DMPImpl.updateCounts(userId, count, type, seconds)
    }

    // pageName 与 identifier 不参与计数更新
    @Deprecated(
        message = "update",
        replaceWith = ReplaceWith("modCountInFrequencyPeriod"),
        level = DeprecationLevel.ERROR
    )
    /**
     * Level ERROR turns every call into a compile error, yet the body still does the same count
     * update as updateCounts.
     */
    fun updateCountsWithIdentifier(
        pageName: String,
        userId: String,
        count: Int,
        type: Int,
        seconds: Int,
        identifier: JSONObject
    ) {
        DMPImpl.updateCounts(userId, count, type, seconds)
    }

    fun removeUser(userId: String) {
        DMPImpl.removeUser(userId)
    }

    @Throws(JSONException::class)
    private fun requestBox(boxId: Int, params: HashMap<String, Any>, callback: DMPCallback? = null) {
        DMPImpl.requestBox(boxId, params, callback = callback)
    }

    private fun requestBoxes(boxIds: List<Int>, callback: DMPCallback? = null) {
        DMPImpl.requestBoxes(boxIds, callback)
    }

}
