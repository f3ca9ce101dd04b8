/*
 * Bridge parameter pairing a route key with optional JSON params.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.sprout.SPKeepable

data class WebRouteConfigParam(
    val key: String,
    var params: JsonObject?
) : SPKeepable
