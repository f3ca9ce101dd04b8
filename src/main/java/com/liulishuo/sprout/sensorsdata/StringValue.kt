/*
 * Wraps a possibly null String so it can be sent as an event property.
 */
package com.liulishuo.sprout.sensorsdata

data class StringValue(val value: String?): Value()
