package com.liulishuo.sprout.sensorsdata

/**
 * One property value of an analytics event: a number, a text or a flag ([NumberValue],
 * [StringValue], [BoolValue]), so that a property list keeps each value's JSON type.
 */
sealed class Value
