/*
 * Exposes "getDivaConfig" to JavaScript. It forwards box ids, page name and the optional
 * attributes and selector JSON to DMPManager.getRemoteResource, then relays the outcome. Success
 * passes the resource data, which may be null, straight to callback.success. Failure becomes an
 * Error whose message carries the result code and message.
 */
package com.liulishuo.sprout.jsbridge

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.lingococos2dx.jsbridge.Callback
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import org.json.JSONArray
import org.json.JSONObject

class DivaBridge : BaseSproutJsBridge() {

    /**
     * attributes and selectorJson are private constructor properties, so fetchDivaConfig reads
     * them through the two getters; they still take part in the data-class equals and toString.
     */
    data class DivaConfigParams(
        val boxIds: List<Int>,
        val pageName: String,
        private val attributes: JSONArray?,
        private val selectorJson: JSONObject?
    ) {
        fun getAttributesValue() = attributes
        fun getSelectorJsonValue() = selectorJson
    }

    @JsMethod("getDivaConfig")
    fun fetchDivaConfig(params: DivaConfigParams, callback: Callback) {
        DMPManager.getRemoteResource(
            params.boxIds,
            params.pageName,
            params.getAttributesValue(),
            params.getSelectorJsonValue(),
            object : DMPDataCallback {
                override fun onSuccess(data: DMPManager.DMPResourceData?, successResult: SuccessResult) {
                    // The data is passed through unchanged, so a null result reaches JavaScript as
                    // a success carrying no data, not as an error.
                    callback.success(data)
                }

                override fun onError(errorResult: ErrorResult) {
                    // For code 404 and msg "not found", the message reads "errorResult 404 not
                    // found".
                    callback.error(Error("errorResult ${errorResult.code} ${errorResult.msg}"))
                }
            }
        )
    }
}
