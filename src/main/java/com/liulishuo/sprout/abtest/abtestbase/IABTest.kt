/*
 * Runs an A/B test choice by callback, direct call or coroutine.
 */
package com.liulishuo.sprout.abtest.abtestbase

interface IABTest {
    fun doIt(onChoice: (Any?.() -> Unit)? = null)
    fun getResult(): Any?
    fun <T> asSuspend(): IABTestSuspend<T>
    fun cancel()
}
