/*
 * Builds a page-tracking record from a JSON object by taking pageName and category as their own
 * fields and copying every other key into paramsMap as a string.
 */
package com.liulishuo.sprout.web

import com.liulishuo.brick.util.JsonSafeHelper
import com.liulishuo.sprout.SPKeepable

import java.io.Serializable
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * @param pageName pageName
 * @param category category
 */

data class PageTrackWebModel(
        var pageName: String,
        var category: String,
        var paramsMap: HashMap<String, String>) : SPKeepable, Serializable {

    companion object {

        @Throws(JSONException::class)
        fun fromJson(jsonParam: JSONObject): PageTrackWebModel {
            val pageName = JsonSafeHelper.g(jsonParam, "pageName")
            // Removing pageName here, and category below, keeps them out of paramsMap, but it also
            // changes the caller's JSONObject in place.
            jsonParam.remove("pageName")
            val category = JsonSafeHelper.g(jsonParam, "category")
            jsonParam.remove("category")
            val paramsMap = HashMap<String, String>()
            // For example, {pageName:home, category:main, tab:a} yields paramsMap {tab:a}, and a
            // JSONException from getString propagates to the caller.
            jsonParam.keys().forEach {
                paramsMap[it] = jsonParam.getString(it)
            }
            return PageTrackWebModel(pageName, category, paramsMap)
        }
    }
}
