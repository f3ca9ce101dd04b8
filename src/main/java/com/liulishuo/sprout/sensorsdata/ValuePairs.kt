package com.liulishuo.sprout.sensorsdata

// Named pair builders for Java-style callers (SensorEvent) that cannot pick an overload of `pair`
// by argument type as neatly as Kotlin's infix calls do.

fun String.numberPair(that: Number): Pair<String, Value> = this to NumberValue(that)

fun String.stringPair(that: String): Pair<String, Value> = this to StringValue(that)

fun String.boolPair(that: Boolean): Pair<String, Value> = this to BoolValue(that)
