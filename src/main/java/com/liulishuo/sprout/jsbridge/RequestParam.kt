/*
 * Describes a request by path, method, optional JSON params and optional host.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonElement
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable

data class RequestParam(
    var path: String,
    var method: String,
    var params: JsonElement?,
    var host: String?
) : Validatable, SPKeepable {

    /**
     * Valid only when path and method both contain non-whitespace text; params and host may be
     * null.
     */
    override fun isValidate(): Boolean {
        return path.isNotBlank() && method.isNotBlank()
    }
}
