package com.liulishuo.sprout.payorder

import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.Loggable
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.web.mvp.WebApi
import io.reactivex.Single

/**
 * The pay-order screen's model, presenter and view, each passed by interface: the model asks the
 * order service for the signed parameters of one payment way, the presenter hands them to the
 * view, and the view starts that payment.
 */
interface PayOrderContract {

    interface Model : Loggable<Model> {
        fun getAlipayParameter(parameter: ConfirmOrderApi.RequestParameter): Single<ConfirmOrderApi.AliPayResponse>
        fun getWeChatPayParameter(parameter: ConfirmOrderApi.RequestParameter): Single<WebApi.WeChatPayResponse>
    }

    interface Presenter : BasePresenter, Loggable<Presenter> {
        fun getAlipayParameter(parameter: ConfirmOrderApi.RequestParameter)
        fun getWeChatPayParameter(parameter: ConfirmOrderApi.RequestParameter)
    }

    interface View : Loggable<View> {
        var presenter: Presenter
        fun jumpAlipay(response: ConfirmOrderApi.AliPayResponse)
        fun jumpWXpay(response: WebApi.WeChatPayResponse)
        fun getAlipayParameterError(msg: String)
        fun getWeChatPayParameterError(msg: String)
        fun showProgress(show: Boolean)
    }
}
