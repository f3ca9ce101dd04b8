/*
 * Forwards tracking calls from JavaScript to the analytics helpers. trackPage stores its category,
 * page name and params in a shared companion map. trackAction copies that map, adds its own params
 * and sends an action. trackSensor copies typed properties onto a sensor event. The map is shared
 * by all instances, so actions carry page context only after trackPage has run.
 */
package com.liulishuo.sprout.jsbridge

import com.google.gson.JsonObject
import com.liulishuo.lingococos2dx.jsbridge.JsMethod
import com.liulishuo.lingococos2dx.jsbridge.Validatable
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.jsonparse.StrictKeeppable
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.toStringMap

class TrackJsBridge @JvmOverloads constructor() : BaseSproutJsBridge() {

    companion object {
        // Params of the last tracked page, added to every action tracked after it
        private var commonParams: HashMap<String,String> = HashMap()
        private fun cloneCommonParams(): HashMap<String,String> {
            // Returns a shallow copy, so per-action params added to it never change the shared
            // map.
            return commonParams.clone() as HashMap<String, String>
        }
    }

    @JsMethod("trackPage")
    fun trackPage(param: TrackPageParam) {
        SproutLog.d("TrackJsBridge", "TrackPageParam : $param")
        // Clearing first drops keys from the previous page, so a param this page lacks no longer
        // reaches later actions.
        commonParams.clear()
        val retMap = param.params?.toStringMap()
        commonParams["category"] = param.category
        commonParams["page_name"] = param.pageName
        // Page params go in after category and page_name, so a param with either key overrides it
        // in the shared map but not in the page event.
        retMap?.let {
            commonParams.putAll(it)
        }
        UmsHelper.trackPage(param.pageName, param.category, HashMap(retMap ?: emptyMap()))
    }

    @JsMethod("trackAction")
    fun trackAction(param: TrackActionParam) {
        SproutLog.d("TrackJsBridge", "TrackActionParam : $param")
        val retMap = param.params?.toStringMap()
        // Action params go onto the copy afterwards, so on a duplicate key the action wins: page
        // color=red plus action color=blue sends blue.
        val newMap = cloneCommonParams()
        retMap?.let {
            newMap.putAll(it)
        }
        UmsHelper.trackAction(param.actionName, HashMap(newMap))
    }

    @JsMethod("sensorTrack")
    fun trackSensor(param: GameSensorTrackParam) {
        val sensorEvent = SensorsEventHelper.createSensorEvent(param.event)
        param.properties?.let { props ->
            props.forEach {
                val value = it.value
                // Values that are not a String, Boolean or Number are only logged and left out of
                // the event.
                when(value) {
                    is String -> sensorEvent.addString(it.key, value)
                    is Boolean -> sensorEvent.addBoolean(it.key, value)
                    is Number -> sensorEvent.addNumber(it.key, value)
                    else -> SproutLog.d("GameSensorTrack", "actionName ${param.event},value type of ${it.key} not support")
                }
            }
        }
        sensorEvent.track()
    }

    data class TrackPageParam(
        val pageName: String,
        val category: String,
        val params: JsonObject?
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean {
            return pageName.isNotBlank() && category.isNotBlank()
        }
    }

    data class TrackActionParam(
        val actionName: String,
        val params: JsonObject?
    ) : Validatable, SPKeepable {
        override fun isValidate(): Boolean {
            return actionName.isNotBlank()
        }
    }

    data class GameSensorTrackParam (
       val event: String,
       val properties : MutableMap<String, Any>?
    ): StrictKeeppable

}
