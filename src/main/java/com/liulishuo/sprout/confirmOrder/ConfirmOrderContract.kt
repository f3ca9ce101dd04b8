package com.liulishuo.sprout.confirmOrder

import com.liulishuo.sprout.base.BasePresenter
import com.liulishuo.sprout.base.Loggable

/**
 * The confirm-order screen's presenter and view, each passed by interface: the presenter loads the
 * bundle's details and creates the order, and the view shows them and moves on to the pay page.
 */
interface ConfirmOrderContract {

    interface Presenter : BasePresenter, Loggable<Presenter> {
        fun loadOrderDetails(upc: String)
        fun createOrder(input: ConfirmOrderApi.OrderInput)
    }

    interface View : Loggable<View> {
        var presenter: Presenter
        fun showOrderDetails(bundle: ConfirmOrderApi.Bundle)
        fun showOrderDetailsError(msg: String)
        fun goToPayOrderPage(orderId: ConfirmOrderApi.OrderId)
        fun showProgress(show: Boolean)
    }
}
