/*
 * Declares Retrofit endpoints and Gson-mapped models for a payment flow; each call returns an
 * RxJava Single that emits one parsed response or an error. The numeric orderId from createOrder
 * fills the path of the three pay-parameter requests, so an order must be created before any of
 * them. Bundle describes what is sold, with ProductVariation listing its items.
 */
package com.liulishuo.sprout.web.mvp

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.liulishuo.sprout.SPKeepable
import io.reactivex.Single
import java.io.Serializable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface WebApi {

    /**
     * Sends OrderInput as the JSON request body; the returned orderId is what the payway endpoints
     * below take.
     */
    @POST("/api/payment/orders")
    fun createOrder(@Body input: OrderInput): Single<OrderId>

    /**
     * The bundle_upc argument is substituted into the path segment.
     */
    @GET("/laixpay/v1/bundles/{bundle_upc}")
    fun getBundle(@Path("bundle_upc") bundle_upc: String): Single<Bundle>

    /**
     * The order id goes into the path while subject, body and businessId travel as query strings;
     * the reply carries a single signed string.
     */
    @POST("/api/payway/alipay/{order_id}/params_with_sign/v2")
    fun requestAliPayParams(
            @Path("order_id") orderId: Int,
            @Query("subject") subject: String,
            @Query("body") body: String,
            @Query("business_id") businessId: String): Single<AliPayResponse>

    /**
     * Unlike the Alipay call, this one passes sign_type instead of a business id.
     */
    @POST("/api/payway/wechat/{order_id}/params_with_sign")
    fun requestWeChatPayParams(
            @Path("order_id") orderId: Int,
            @Query("subject") subject: String,
            @Query("body") body: String,
            @Query("sign_type") sign_type: String): Single<WeChatPayResponse>

    @POST("/api/payway/national_regulatory/{order_id}/params_with_sign")
    fun requestNationalPayParams(
            @Path("order_id") orderId: Int,
            @Query("redirect_url") redirectUrl: String): Single<NationalPayResponse>

    // variation_upc = 产品的upc
    data class ProductVariation(val name: String, val variation_upc: String, val quantity: Int): SPKeepable

    /**
     * Prices are whole cents, so 9900 in price_cents means 99.00.
     */
    data class Bundle(val bundle_upc: String,//捆绑包UPC
                 val name: String, //商品Name
                 val price_cents: Int, //价格
                 val original_price_cents: Int, //原价
                 val product_variations: List<ProductVariation>,
                 val short_desc: String, //简短描述
                 val desc: String, //完整描述
                 val status: Int, //在售状态
                 val cover_url: String //大图
    ): SPKeepable


    /**
     * Both extras are nullable and hold arbitrary JSON alongside the upc.
     */
    data class OrderInput(val upc: String, var businessExtra: JsonElement?, var llspayExtra: JsonElement?): SPKeepable

    data class OrderId(val orderId: Int, val orderNumber: String): SPKeepable

    data class NationalPayResponse(
            val nationalPayUrl: String
    ): SPKeepable

    data class AliPayResponse(
            val signedString: String
    ): SPKeepable

    /**
     * The JSON field package maps to packageValue through SerializedName, because package is a
     * Kotlin keyword.
     */
    data class WeChatPayResponse(
            val appid: String,
            val partnerid: String,
            val prepayid: String,
            @SerializedName("package")
            val packageValue: String,
            val timestamp: String,
            val noncestr: String,
            val sign: String
    ): SPKeepable

    /**
     * Unlike the other models, it is also Serializable, and its price is a String rather than
     * cents.
     */
    data class RequestParameter(var order_id: Int, var subject: String, var body: String, var price: String, var upc: String) :
            SPKeepable, Serializable

}
