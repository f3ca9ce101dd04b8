/*
 * Wraps a possibly null Boolean so it can be sent as an event property.
 */
package com.liulishuo.sprout.sensorsdata

data class BoolValue(val value: Boolean?): Value()
