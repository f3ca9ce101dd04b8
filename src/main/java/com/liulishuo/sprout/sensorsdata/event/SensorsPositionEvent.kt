/*
 * Holds the fields of a position analytics event, each starting as "default" and changed through
 * chainable setters. When tracked, it turns them into a SensorEvent with string properties.
 */
package com.liulishuo.sprout.sensorsdata.event

import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.sensorsdata.defaultIfBlank

class SensorsPositionEvent(private val eventName: String) {

    private var boxId: String? = "default"
    private var strategyId: String? = "default"
    private var resourceId: String? = "default"
    private var uri: String? = "default"
    private var position: String? = "default"

    fun setBoxId(boxId: String?): SensorsPositionEvent {
        this.boxId = boxId
        return this
    }

    fun setStrategyId(strategyId: String?): SensorsPositionEvent {
        this.strategyId = strategyId
        return this
    }

    fun setResourceId(resourceId: String?): SensorsPositionEvent {
        this.resourceId = resourceId
        return this
    }

    fun setUri(uri: String?): SensorsPositionEvent {
        this.uri = uri
        return this
    }

    fun setPosition(position: String?): SensorsPositionEvent {
        this.position = position
        return this
    }

    /**
     * Each field passes through defaultIfBlank. The position property uses boxId unless boxId is
     * null, blank or still "default". For example, boxId "b1" with position "home" sends "b1" for
     * both box_id and position, while boxId "" sends "home" as the position.
     */
    fun track() {
        SensorsEventHelper.createSensorEvent(eventName)
            .addString("box_id", defaultIfBlank(boxId))
            .addString("strategy_id", defaultIfBlank(strategyId))
            .addString("resource_id", defaultIfBlank(resourceId))
            .addString("uri", defaultIfBlank(uri))
            .addString(
                "position",
                defaultIfBlank(if (boxId == "default" || boxId.isNullOrBlank()) position else boxId)
            )
            .track()
    }

}
