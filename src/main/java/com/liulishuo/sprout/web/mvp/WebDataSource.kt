/*
 * Implements the DataSource by forwarding each call straight to a WebApi and returning its Single
 * untouched, so no threading is chosen here and the caller picks the schedulers.
 */
package com.liulishuo.sprout.web.mvp

import com.liulishuo.sprout.api.Api

import io.reactivex.Single

/**
 * The default WebApi comes from Api.createNormalNoAuthApi. Pass another WebApi to replace the
 * network layer, for example in tests.
 */
class WebDataSource(
    private val webApi: WebApi = Api.createNormalNoAuthApi(WebApi::class.java),
) : WebContract.DataSource {
    override fun fetchBundle(upc: String): Single<WebApi.Bundle> = webApi.getBundle(upc)

    override fun createOrder(orderInput: WebApi.OrderInput): Single<WebApi.OrderId> = webApi.createOrder(orderInput)

    override fun fetchNationalPay(orderId: Int): Single<WebApi.NationalPayResponse> =
        webApi.requestNationalPayParams(orderId, "https://www.baidu.com")

    /**
     * Unpacks order_id, subject and body from the request and adds a fixed fourth argument;
     * requestWeChatPay below does the same with its own fixed value.
     */
    override fun requestAliPay(request: WebApi.RequestParameter): Single<WebApi.AliPayResponse> = webApi.requestAliPayParams(request.order_id, request.subject, request.body, "lls_edu")

    override fun requestWeChatPay(request: WebApi.RequestParameter): Single<WebApi.WeChatPayResponse> =
        webApi.requestWeChatPayParams(
            request.order_id, request.subject, request.body, "APP"
        )
}
