package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider
import com.liulishuo.sprout.web.mvp.WebApi
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

/**
 * Loads the bundle the user is about to buy and creates its order. Requests run on the io
 * scheduler and answer the view on the ui scheduler, with the progress shown while they run; a
 * failed load shows the server's message, and a failed order creation hides the progress only.
 */
class ConfirmOrderPresenter(
        private val api: WebApi,
        private val view: ConfirmOrderContract.View,
        private val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
) : ConfirmOrderContract.Presenter {

    private val disposables = CompositeDisposable()

    init {
        view.presenter = this
    }

    override fun loadOrderDetails(upc: String) =
            request(api.getBundle(upc).map { ConfirmOrderApi.Bundle(it.bundle_upc, it.name, it.price_cents, it.desc) },
                    view::showOrderDetails) { view.showOrderDetailsError(RetrofitErrorHelper.getRestError(it).error ?: "") }

    override fun createOrder(input: ConfirmOrderApi.OrderInput) =
            request(api.createOrder(WebApi.OrderInput(input.upc, null, null)).map { ConfirmOrderApi.OrderId(it.orderId, it.orderNumber) },
                    view::goToPayOrderPage) {}

    private fun <T> request(single: Single<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        view.showProgress(true)
        disposables.add(single
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    view.showProgress(false)
                    onSuccess(response)
                }, { error ->
                    view.showProgress(false)
                    onError(error)
                }))
    }

    override fun dispose() {
        disposables.clear()
    }
}
