/*
 * Wraps a SensorsPositionEvent and fills its box, strategy and resource ids from a DMP identifiers
 * object before tracking it.
 */
package com.liulishuo.sprout.sensorsdata.event

import com.liulishuo.sprout.dmp.DMPManager

class SensorsDevaEvent(eventName: String) {

    private var positionEvent = SensorsPositionEvent(eventName)

    /**
     * A null identifiers object sets all three ids to null, which replaces the wrapped event's
     * "default" values.
     */
    fun setIdentifiers(identifiers: DMPManager.IdentifiersInternal?): SensorsDevaEvent {
        positionEvent.setBoxId(identifiers?.diva_box_id)
        positionEvent.setStrategyId(identifiers?.diva_strategy_id)
        positionEvent.setResourceId(identifiers?.diva_resource_id)
        return this
    }

    fun setUri(uri: String?): SensorsDevaEvent {
        positionEvent.setUri(uri)
        return this
    }

    fun setPosition(position: String?): SensorsDevaEvent {
        positionEvent.setPosition(position)
        return this
    }

    fun track() {
        positionEvent.track()
    }
}
