/*
 * Fetches variant names as Rx Singles, for one test id or for all tests.
 */
package com.liulishuo.sprout.abtest.abtestbase

import io.reactivex.Single

interface IABTestRequest {
    fun requestTest(id: String): Single<String>
    fun getAllTests(): Single<Map<String, String>>
    fun requestTestWithModulus(id: String): Single<String>
}
