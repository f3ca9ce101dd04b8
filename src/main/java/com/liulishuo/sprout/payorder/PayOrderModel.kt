package com.liulishuo.sprout.payorder

import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.web.mvp.WebApi
import io.reactivex.Single

/**
 * Asks the order service for the signed parameters of the order's Alipay or WeChat payment, with
 * the order's subject and description; the business id and sign type are the app's fixed ones.
 */
class PayOrderModel(
        private val api: WebApi = Api.createNormalNoAuthApi(WebApi::class.java)
) : PayOrderContract.Model {

    override fun getAlipayParameter(parameter: ConfirmOrderApi.RequestParameter): Single<ConfirmOrderApi.AliPayResponse> =
            api.requestAliPayParams(parameter.order_id, parameter.subject, parameter.body, "lls_edu")
                    .map { ConfirmOrderApi.AliPayResponse(it.signedString) }

    override fun getWeChatPayParameter(parameter: ConfirmOrderApi.RequestParameter): Single<WebApi.WeChatPayResponse> =
            api.requestWeChatPayParams(parameter.order_id, parameter.subject, parameter.body, "APP")
}
