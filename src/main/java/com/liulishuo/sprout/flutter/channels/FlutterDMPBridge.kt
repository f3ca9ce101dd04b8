/*
 * Lets Flutter fetch remote resources and report frequency-period events through DMPManager. For a
 * resource request, optional attribute maps and a filter map become JSON objects, and the
 * manager's data is returned wrapped under a "resource" key. Every reply reaches Flutter as a JSON
 * string on the FlutterMethodCallback, and manager errors become a FlutterChannelError.
 */
package com.liulishuo.sprout.flutter.channels

import com.liulishuo.dmp.model.ErrorResult
import com.liulishuo.dmp.model.SuccessResult
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.dmp.DMPDataCallback
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.utils.SproutLog
import org.json.JSONArray
import org.json.JSONObject

@FlutterBridge(name = "com.liulishuo.sprout.dmp")
class FlutterDMPBridge : BaseFlutterBridge() {
    
    companion object {
        const val TAG = "FlutterDMPBridge"
    }
    
    /**
     * Arguments decoded from the Flutter call; when attributes or filterContent are null, null is
     * passed on rather than empty JSON.
     */
    data class Data(val boxIds: List<Int>, val pageName: String, 
                          val attributes: List<Map<String, Any>>?,
                          val filterContent:  Map<String, Any>?) : SPKeepable
    
    @FlutterMethod(name = "get_remote_resource")
    fun getRemoteResource(argument: Data, callback: FlutterMethodCallback) {
        SproutLog.i(TAG, "getRemoteResource argument = $argument")
        var attibutes: JSONArray? = null
        var filterContent: JSONObject? = null
        // Each map becomes one JSONObject, so two maps give a two-element array; an empty list
        // gives an empty array, not null.
        argument.attributes?.let {
            attibutes = JSONArray()
            for (item in it) {
                attibutes?.put(JSONObject(item))
            }
        }
        argument.filterContent?.let {
            filterContent = JSONObject(it)
        }
        DMPManager.getRemoteResource(argument.boxIds, argument.pageName, attibutes, filterContent, object : DMPDataCallback {
            override fun onSuccess(data: DMPManager.DMPResourceData?, result: SuccessResult) {
                try {
                    SproutLog.i("getRemoteResource", "data = ${result.data}")
                    val json = JSONObject().put("resource", result.data).toString()
                    callback.onSuccess(json)
                } catch (e: Exception) {
                    // Flutter still gets a success reply; org.json's put with a null value removes
                    // the key, so the reply is "{}".
                    SproutLog.e(TAG, "getRemoteResource callback error", e)
                    val json = JSONObject().put("resource", null).toString()
                    callback.onSuccess(json)
                }
            }

            override fun onError(result: ErrorResult) {
                // The manager's code, message and exception are copied straight into the channel
                // error.
                callback.onError(FlutterChannelError(result.code, result.msg, result.e))
            }
        })
    }

    data class FrequencyPeriodData(val boxId:Int, val resourceId:Int, val strategyId:Int): SPKeepable
    @FlutterMethod(name = "frequency_period_count")
    fun modCountInFrequencyPeriod(argument: FrequencyPeriodData, callback: FlutterMethodCallback) {
        DMPManager.reportEvent(argument.boxId, argument.resourceId, argument.strategyId)
        // The reply is always {"result":true} once reportEvent returns, whatever that call did.
        val json = JSONObject().put("result", true).toString()
        callback.onSuccess(json)
    }
}
