package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable

/**
 * Loads the bundle the user is about to buy and creates its order. Requests run on the io
 * scheduler and answer the view on the ui scheduler, with the progress shown while they run; a
 * failed load shows the server's message, and a failed order creation hides the progress only.
 */
class ConfirmOrderPresenter(
        private val api: ConfirmOrderApi,
        private val view: ConfirmOrderContract.View,
        private val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
) : ConfirmOrderContract.Presenter {

    private val disposables = CompositeDisposable()

    init {
        view.presenter = this
    }

    override fun loadOrderDetails(upc: String) {
        view.showProgress(true)
        disposables.add(api.getBundle(upc)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ bundle ->
                    view.showProgress(false)
                    view.showOrderDetails(bundle)
                }, { error ->
                    view.showProgress(false)
                    view.showOrderDetailsError(RetrofitErrorHelper.getRestError(error).error ?: "")
                }))
    }

    override fun createOrder(input: ConfirmOrderApi.OrderInput) {
        view.showProgress(true)
        disposables.add(api.createOrder(input)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ orderId ->
                    view.showProgress(false)
                    view.goToPayOrderPage(orderId)
                }, {
                    view.showProgress(false)
                }))
    }

    override fun dispose() {
        disposables.clear()
    }
}
