/*
 * Collects typed key/value properties for one named analytics event and sends them in a single
 * call. The add methods append to properties in call order and return the same instance for
 * chaining. track logs the event, then passes the list on.
 */
package com.liulishuo.sprout.sensorsdata.event

import com.liulishuo.sprout.sensorsdata.SensorsDataUtil
import com.liulishuo.sprout.sensorsdata.Value
import com.liulishuo.sprout.sensorsdata.boolPair
import com.liulishuo.sprout.sensorsdata.numberPair
import com.liulishuo.sprout.sensorsdata.stringPair
import com.liulishuo.sprout.utils.SproutLog

class SensorEvent {
    private var eventName = ""
    /**
     * A list, not a map, so adding the same key twice keeps both pairs, in order.
     */
    var properties: MutableList<Pair<String, Value>> = mutableListOf()

    constructor(eventName: String) : super() {
        this.eventName = eventName
    }

    fun addNumber(key: String, value: Number): SensorEvent {
        properties.add(key.numberPair(value))
        return this
    }

    fun addString(key: String, value: String): SensorEvent {
        properties.add(key.stringPair(value))
        return this
    }

    fun addBoolean(key: String, value: Boolean): SensorEvent {
        properties.add(key.boolPair(value))
        return this
    }

    fun track() {
        SproutLog.d(TAG, "track eventName = $eventName properties = $properties")
        SensorsDataUtil.trackWithPairList(eventName, properties)
    }

    companion object {
        private const val TAG = "SensorEvent"
    }

}
