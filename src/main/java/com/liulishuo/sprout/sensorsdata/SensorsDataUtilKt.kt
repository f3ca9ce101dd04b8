/*
 * Infix pair overloads build String-to-Value pairs for SensorsDataUtil, choosing NumberValue,
 * StringValue or BoolValue by the argument's type.
 */
@file:JvmName("SensorsDataUtilKt")

package com.liulishuo.sprout.sensorsdata

infix fun String.pair(that: Number): Pair<String, Value> = this to NumberValue(that)

infix fun String.pair(that: String): Pair<String, Value> = this to StringValue(that)

infix fun String.pair(that: Boolean): Pair<String, Value> = this to BoolValue(that)
