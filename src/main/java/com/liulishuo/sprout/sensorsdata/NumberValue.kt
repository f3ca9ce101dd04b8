/*
 * Wraps a possibly null Number so it can be sent as an event property.
 */
package com.liulishuo.sprout.sensorsdata

data class NumberValue(val value: Number?): Value()
