package com.liulishuo.sprout.payorder

import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.russell.RetrofitErrorHelper
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/**
 * Fetches the signed payment parameters for the chosen way and hands them to the view, which
 * starts the payment; a failure goes to that way's error with the server's message. The progress
 * shows while a request runs. Requests run on the io scheduler and answer on the ui scheduler.
 */
class PayOrderPresenter(
        private val model: PayOrderContract.Model,
        private val view: PayOrderContract.View,
        private val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
) : PayOrderContract.Presenter {

    private val disposables = CompositeDisposable()

    init {
        view.presenter = this
    }

    override fun getAlipayParameter(parameter: ConfirmOrderApi.RequestParameter) =
            request(model.getAlipayParameter(parameter), view::jumpAlipay, view::getAlipayParameterError)

    override fun getWeChatPayParameter(parameter: ConfirmOrderApi.RequestParameter) =
            request(model.getWeChatPayParameter(parameter), view::jumpWXpay, view::getWeChatPayParameterError)

    private fun <T> request(single: Single<T>, onSuccess: (T) -> Unit, onError: (String) -> Unit) {
        view.showProgress(true)
        disposables.add(single
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    view.showProgress(false)
                    onSuccess(response)
                }, { error ->
                    view.showProgress(false)
                    onError(RetrofitErrorHelper.getRestError(error).error ?: "")
                }))
    }

    override fun dispose() {
        disposables.clear()
    }
}
