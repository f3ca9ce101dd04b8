/*
 * Maps a push payload's JSON object onto a PushMessageModel, reading resource id, type and link
 * through JsonSafeHelper for every PushMessageHandler entry point.
 */
package com.liulishuo.sprout.notification

import com.liulishuo.brick.util.JsonSafeHelper
import org.json.JSONObject

object NotificationParserHelper {

    // "k": resource id, "t": type
    fun parsePushMessage(jsonObject: JSONObject): PushMessageModel {
        return PushMessageModel(
            JsonSafeHelper.getString(jsonObject, "k"),
            JsonSafeHelper.getInt(jsonObject, "t"),
            JsonSafeHelper.getString(jsonObject, "link")
        )
    }
}
