/*
 * Declares the three roles of the web purchase screen. The Presenter takes calls from the View and
 * asks the DataSource for goods, order and payment data as RxJava Singles. It then hands each
 * result, or an error message, back through the View's show methods. An OrderId returned by
 * createOrder is what requestNationalPay later takes, and RequestParameter carries an order id for
 * the two payment requests.
 */
package com.liulishuo.sprout.web.mvp

import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.BaseView
import com.liulishuo.sprout.base.Loggable

import io.reactivex.Single

interface WebContract {
    interface View : BaseView<Presenter>, Loggable<View> {
        fun showGoodsInfo(bundle: WebApi.Bundle?)

        fun showNationalPayUrl(orderId: WebApi.OrderId, nationalPayUrl: String)

        fun showOrderCreated(orderId: WebApi.OrderId)

        fun showOrderId(orderId: WebApi.OrderId)

        fun showGoodsError(error: String)

        fun showOrderError(error: String)

        fun showPayError(error: String)

        fun showAliPay(alipayRequest: WebApi.AliPayResponse)

        fun showWeChatPay(weChatPayResponse: WebApi.WeChatPayResponse)
    }

    interface Presenter : BasePresenter, Loggable<Presenter> {

        fun loadGoodsInfo(upc: String)

        fun createOrder(orderInput: WebApi.OrderInput)

        fun requestNationalPay(orderId: WebApi.OrderId)

        fun requestAliPay(request: WebApi.RequestParameter)

        fun requestWeChatPay(request: WebApi.RequestParameter)

    }

    interface DataSource : Loggable<DataSource> {
        fun fetchBundle(upc: String): Single<WebApi.Bundle>

        fun createOrder(orderInput: WebApi.OrderInput): Single<WebApi.OrderId>

        /**
         * Takes the bare Int id, so the Presenter unwraps WebApi.OrderId before calling.
         */
        fun fetchNationalPay(orderId: Int): Single<WebApi.NationalPayResponse>

        fun requestAliPay(request: WebApi.RequestParameter): Single<WebApi.AliPayResponse>

        fun requestWeChatPay(request: WebApi.RequestParameter): Single<WebApi.WeChatPayResponse>
    }
}
