package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.web.mvp.WebApi
import io.reactivex.Single
import java.io.Serializable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The order service behind the native confirm-order and pay-order screens, on the trade host
 * ([com.liulishuo.sprout.api.ConfirmOrderApiProvider]): a bundle's details, a new order for it,
 * the signed parameters the payment providers take, and the home page's group join codes. Paths
 * start with a slash, so they resolve from the host root.
 */
interface ConfirmOrderApi {

    @GET("/laixpay/v1/bundles/{bundle_upc}")
    fun getBundle(@Path("bundle_upc") bundleUpc: String): Single<Bundle>

    @POST("/api/payment/orders")
    fun createOrder(@Body input: OrderInput): Single<OrderId>

    @POST("/api/payway/alipay/{order_id}/params_with_sign/v2")
    fun requestAliPayParams(
            @Path("order_id") orderId: Int,
            @Query("subject") subject: String,
            @Query("body") body: String,
            @Query("business_id") businessId: String): Single<AliPayResponse>

    /**
     * Answers in the form PayUtil hands to WeChat Pay.
     */
    @POST("/api/payway/wechat/{order_id}/params_with_sign")
    fun requestWeChatPayParams(
            @Path("order_id") orderId: Int,
            @Query("subject") subject: String,
            @Query("body") body: String,
            @Query("sign_type") signType: String): Single<WebApi.WeChatPayResponse>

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

    data class JoinCodesResponse(var joinCodes: MutableList<JoinCode>) : SPKeepable

    data class JoinCode(
            var courseTypes: Int,
            var isUsed: Boolean,
            var isExpired: Boolean,
            var code: String
    ) : SPKeepable
}
