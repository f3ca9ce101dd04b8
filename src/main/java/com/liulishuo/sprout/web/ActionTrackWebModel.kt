package com.liulishuo.sprout.web

import com.liulishuo.brick.util.JsonSafeHelper
import com.liulishuo.sprout.SPKeepable
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

/**
 * An action a page reports with `doAction`: its name and its parameters, with the page name and
 * category of the last `doPage` ([PageTrackWebModel]) added so that the action is attributed to
 * that page.
 */
data class ActionTrackWebModel(
    var action: String,
    var paramsMap: HashMap<String, String>
) : SPKeepable, Serializable {

    companion object {

        @Throws(JSONException::class)
        fun fromJson(jsonParam: JSONObject, page: PageTrackWebModel?): ActionTrackWebModel {
            val action = JsonSafeHelper.g(jsonParam, "action")
            jsonParam.remove("action")
            val paramsMap = HashMap<String, String>()
            page?.let {
                paramsMap["page_name"] = it.pageName
                paramsMap["category"] = it.category
            }
            jsonParam.keys().forEach {
                paramsMap[it] = jsonParam.getString(it)
            }
            return ActionTrackWebModel(action, paramsMap)
        }
    }
}
