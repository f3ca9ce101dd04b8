/*
 * Wraps the SensorsData analytics SDK behind one object. init starts the SDK with a fixed server
 * endpoint and auto-tracking options. Every other call goes through
 * SensorsDataAPI.sharedInstance(), so init must run before them. The event, super-property and
 * profile calls all take String-to-Value pairs and pass them through toJsonObject, which turns
 * each NumberValue, StringValue or BoolValue into a JSONObject entry. JSON errors are logged
 * rather than thrown, so callers always get an object back, though it may be partial.
 */
package com.liulishuo.sprout.sensorsdata

import android.content.Context
import com.liulishuo.sprout.utils.SproutLog
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONException
import org.json.JSONObject

object SensorsDataUtil {
    private const val TAG = "SensorsDataUtil"

    fun init(context: Context) {
        val sensorsDataUrl = "https://analytics.example/sa?project=YOUR_PROJECT"

        // 初始化 SDK
        val options = SAConfigOptions(sensorsDataUrl)
        options.setAutoTrackEventType(15) // 开启全部类型的全埋点
            .enableJavaScriptBridge(true) // H5 打通
            .enableTrackAppCrash() //打开崩溃采集,支持将crash（崩溃）日志收集到sa
            .enableHeatMap(true)
            .enableLog(false)
        SensorsDataAPI.startWithConfigOptions(context, options)
    }

    fun registerSuperProperties(vararg pairs: Pair<String, Value>) {
        // The SDK attaches super properties registered here to events tracked afterwards.
        SensorsDataAPI.sharedInstance().registerSuperProperties(toJsonObject(pairs))
    }

    fun track(eventName: String) {
        SensorsDataAPI.sharedInstance().track(eventName)
    }

    fun trackAppInstall() {
        SensorsDataAPI.sharedInstance().trackAppInstall()
    }

    fun trackWithProperties(eventName: String, vararg pairs: Pair<String, Value>) {
        SensorsDataAPI.sharedInstance().track(eventName, toJsonObject(pairs))
    }

    fun trackWithPairList(eventName: String, pairs: List<Pair<String, Value>>) {
        // Converts the list to an array so it uses the same conversion as the vararg methods.
        SensorsDataAPI.sharedInstance().track(eventName, toJsonObject(pairs.toTypedArray()))
    }

    /**
     * Later pairs with the same key overwrite earlier ones. A pair whose Value is none of the
     * three handled subclasses adds nothing. A null wrapped value goes to JSONObject.put(String,
     * Object), which removes the key instead of storing null, so "a" pair 1 followed by "a" to
     * NumberValue(null) leaves no "a" entry.
     */
    fun toJsonObject(pairs: Array<out Pair<String, Value>>): JSONObject {
        val result = JSONObject()

        // The try wraps the whole loop, so a pair that throws, such as a NaN or infinite Double,
        // stops every pair after it. The pairs already put stay in the returned object.
        try {
            pairs.forEach { pair ->
                when (val valueX = pair.second) {
                    is NumberValue -> result.put(pair.first, valueX.value)
                    is StringValue -> result.put(pair.first, valueX.value)
                    is BoolValue -> result.put(pair.first, valueX.value)
                }
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()

            SproutLog.e(TAG, "JSONException", ex)
        }

        return result
    }

    fun setProfile(vararg pairs: Pair<String, Value>) {
        SensorsDataAPI.sharedInstance().profileSet(toJsonObject(pairs))
    }

    fun login(id: String) {
        SensorsDataAPI.sharedInstance().login(id)
        SproutLog.d(TAG, "login id = $id")
    }
}
