package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.setuppage.JoinCodeApi
import io.reactivex.Single
import java.io.Serializable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The home page's group join codes on the trade host
 * ([com.liulishuo.sprout.api.ConfirmOrderApiProvider]), and the order types the native
 * confirm-order and pay-order screens hand around; the order endpoints are
 * [com.liulishuo.sprout.web.mvp.WebApi]'s. Paths start with a slash, so they resolve from the
 * host root.
 */
interface ConfirmOrderApi {

    @GET("/api/v1/online_group/join_codes")
    fun getJoinCodes(
            @Query("limit") limit: Int,
            @Query("courseTypes") courseTypes: Int,
            @Query("isExpired") isExpired: Boolean): Single<JoinCodesResponse>

    /**
     * A bundle on sale; prices are whole cents, so 1999 means 19.99.
     */
    data class Bundle(
            val bundle_upc: String,
            val name: String,
            val price_cents: Int,
            val desc: String
    ) : SPKeepable

    data class OrderInput(val upc: String) : SPKeepable

    data class OrderId(val orderId: Int, val orderNumber: String?) : SPKeepable

    data class AliPayResponse(val signedString: String) : SPKeepable

    /**
     * What the pay page needs of a created order; it travels to the page as a Serializable
     * extra. price is the price in yuan as text, e.g. "19.99".
     */
    data class RequestParameter(
            var order_id: Int,
            var subject: String,
            var body: String,
            var price: String,
            var upc: String
    ) : SPKeepable, Serializable

    /**
     * The defaults ask for one unexpired join code of course type 8.
     */
    data class JoinCodesRequest(
            val courseTypes: Int = 8,
            val isExpired: Boolean = false,
            val limit: Int = 1
    ) : SPKeepable

    data class JoinCodesResponse(var joinCodes: MutableList<JoinCodeApi.JoinCodes>) : SPKeepable
}
