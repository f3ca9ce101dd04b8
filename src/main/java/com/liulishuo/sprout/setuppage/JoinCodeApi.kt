/*
 * Declares a Retrofit GET endpoint that returns join codes as an RxJava Single, along with the
 * data classes for its query values and its reply.
 */
package com.liulishuo.sprout.setuppage

import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface JoinCodeApi {
    @GET("/api/v1/online_group/join_codes")
    fun fetchJoinCodes(@Query("limit") limit: Int, @Query("courseTypes") courseTypes: Int, @Query("isExpired") isExpired: Boolean): Single<JoinCodesResponse>

    /**
     * The defaults ask for one unexpired code of course type 8, and the fields carry the same
     * names as the endpoint's three query parameters.
     */
    data class JoinCodesRequest(
        val courseTypes : Int = 8,
        val isExpired   : Boolean = false,
        val limit       : Int = 1) : SPKeepable

    data class JoinCodesResponse(
        var joinCodes: MutableList<JoinCodes>) : SPKeepable

    data class JoinCodes(
        var courseTypes: Int,
        var isUsed     : Boolean,
        var isExpired  : Boolean,
        var code       : String) : SPKeepable
}
