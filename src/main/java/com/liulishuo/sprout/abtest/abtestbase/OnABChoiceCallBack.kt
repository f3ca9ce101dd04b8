/*
 * A named variant whose value comes from resolveValue; the suspending form returns null unless
 * overridden.
 */
package com.liulishuo.sprout.abtest.abtestbase

abstract class OnABChoiceCallBack(private val name: String) {

    fun getName(): String {
        return name
    }

    open suspend fun resolveValueSuspend(): Any? {
        return null
    }

    abstract fun resolveValue(): Any?
}
