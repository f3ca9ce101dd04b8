/*
 * Holds a successful result's code, message, JSON array data (empty by default) and optional
 * resource bean.
 */
package com.liulishuo.dmp.model

import org.json.JSONArray

// result data
data class SuccessResult(
    var code: String,
    var msg: String,
    var data: JSONArray = JSONArray(),
    var resourceBean: ResourceBean? = null
) {
    /**
     * Renders each field on its own labelled line.
     */
    override fun toString(): String {
        return "result = Success\nCode = $code\nmsg = $msg\ndata = $data\nresourceBean = $resourceBean"
    }
}
