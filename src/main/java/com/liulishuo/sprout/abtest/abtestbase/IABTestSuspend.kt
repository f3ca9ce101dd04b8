/*
 * Coroutine form of an A/B test that resolves its chosen value as T.
 */
package com.liulishuo.sprout.abtest.abtestbase

interface IABTestSuspend<T> {
    suspend fun await(): T?
    suspend fun awaitChoice(): T?
}
