/*
 * Implements IABTestRequest over ABTestApi with the department fixed to SPROUT, sending the
 * current user's id and unwrapping the variation name from each result.
 */
package com.liulishuo.sprout.abtest

import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.abtest.abtestbase.IABTestRequest
import com.liulishuo.sprout.api.Api
import io.reactivex.Single

internal class SproutABTestRequest : IABTestRequest {
    private val api = Api.createNormalService(ABTestApi::class.java)
    private fun getUserId(): Long {
        // Blocks until the user Maybe resolves; no user or a non-numeric login gives 0. Because
        // this is an argument to the api call, it runs on the caller's thread when the Single is
        // built, not when it is subscribed.
        return UserManager.getUserMaybe().blockingGet()?.login?.toLongOrNull() ?: 0
    }

    // Returns no preloaded choices.
    override fun getAllTests(): Single<Map<String, String>> {
        return Single.just(mapOf<String, String>())
    }

    override fun requestTest(name: String): Single<String> {
        return api.getABTestResult("SPROUT", getUserId().toString(), name).map { it.abTestVariationName }
    }

    override fun requestTestWithModulus(name: String): Single<String> {
        return api.getABTestResultWithModulus("SPROUT", getUserId().toString(), name).map { it.abTestVariationName }
    }

}
