/*
 * Drives the web purchase screen: each public method starts one DataSource request, runs it on the
 * io scheduler, delivers the result on the ui scheduler, and maps success or failure to a View
 * show method. All five requests follow one pattern. The Disposable is registered through
 * addDisposable from AbstractPresenter, and the loading indicator is switched on at subscription
 * and off on either outcome. Failures reach the view as localized strings rather than exceptions.
 */
package com.liulishuo.sprout.web.mvp

import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.SchedulerProvider

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * The scheduler provider defaults to AppSchedulerProvider; passing another one lets the threading
 * be replaced, for example in tests.
 */
class WebPresenter(
    private val webDataSource: WebContract.DataSource,
    private val webPageView: WebContract.View,
    private val schedulerProvider: SchedulerProvider = AppSchedulerProvider()
) : AbstractPresenter(webPageView), WebContract.Presenter {

    /**
     * Links the view back to this presenter as soon as it is constructed, so the view can forward
     * user actions without a separate setup call.
     */
    init {
        webPageView.presenter = this
    }

    /**
     * Loads nothing on start; every request begins only when the view calls one of the methods
     * below.
     */
    override fun start() {

    }

    override fun loadGoodsInfo(upc: String) {
        webDataSource.fetchBundle(upc)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<WebApi.Bundle> {
                // RxJava calls onSubscribe on the thread that called subscribe, before the io work
                // is scheduled, so the loading indicator shows at once and the Disposable is
                // tracked while the request is still pending.
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    webPageView.setLoading(true)
                }

                override fun onSuccess(bundle: WebApi.Bundle) {
                    webPageView.setLoading(false)
                    // Only status 1 counts as available; a bundle with status 0 or any other value
                    // is not shown, and the view gets the goods_the_shelves message instead.
                    if (bundle.status == 1) {
                        webPageView.showGoodsInfo(bundle)
                    } else {
                        webPageView.showGoodsError(SproutApplication.context?.getString(R.string.goods_the_shelves).toString())
                    }
                }

                override fun onError(e: Throwable) {
                    webPageView.setLoading(false)
                    e.printStackTrace()
                    webPageView.showGoodsError(SproutApplication.context?.getString(R.string.get_goods_info_error).toString())
                }
            })
    }

    override fun createOrder(orderInput: WebApi.OrderInput) {
        webDataSource.createOrder(orderInput)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<WebApi.OrderId> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    webPageView.setLoading(true)
                }

                // The OrderId reaches the view through showOrderCreated; nothing here starts
                // payment, so the next step depends on the view calling one of the pay requests.
                override fun onSuccess(t: WebApi.OrderId) {
                    webPageView.setLoading(false)
                    webPageView.showOrderCreated(t)
                }

                override fun onError(e: Throwable) {
                    webPageView.setLoading(false)
                    e.printStackTrace()
                    webPageView.showOrderError(SproutApplication.context?.getString(R.string.order_creation_failed).toString())
                }
            })
    }

    override fun requestNationalPay(orderId: WebApi.OrderId) {
        // The data source takes the raw Int, but the wrapped orderId stays captured by the
        // observer so onSuccess can hand the same OrderId back along with the returned URL.
        webDataSource.fetchNationalPay(orderId.orderId)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<WebApi.NationalPayResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    webPageView.setLoading(true)
                }

                override fun onSuccess(t: WebApi.NationalPayResponse) {
                    webPageView.setLoading(false)
                    webPageView.showNationalPayUrl(orderId, t.nationalPayUrl)
                }

                override fun onError(e: Throwable) {
                    webPageView.setLoading(false)
                    e.printStackTrace()
                    webPageView.showOrderError(SproutApplication.context?.getString(R.string.order_creation_failed).toString())
                }
            })
    }

    override fun requestAliPay(request: WebApi.RequestParameter) {
        webDataSource.requestAliPay(request)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<WebApi.AliPayResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    webPageView.setLoading(true)
                }

                override fun onSuccess(t: WebApi.AliPayResponse) {
                    webPageView.setLoading(false)
                    webPageView.showAliPay(t)
                }

                override fun onError(e: Throwable) {
                    webPageView.setLoading(false)
                    // Failures of the two payment requests go to showPayError, each with its own
                    // string resource.
                    webPageView.showPayError(SproutApplication.context?.getString(R.string.get_alipay_info_faield).toString())
                }
            })
    }

    override fun requestWeChatPay(request: WebApi.RequestParameter) {
        webDataSource.requestWeChatPay(request)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<WebApi.WeChatPayResponse> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    webPageView.setLoading(true)
                }

                override fun onSuccess(t: WebApi.WeChatPayResponse) {
                    webPageView.setLoading(false)
                    webPageView.showWeChatPay(t)
                }

                override fun onError(e: Throwable) {
                    webPageView.setLoading(false)
                    webPageView.showPayError(SproutApplication.context?.getString(R.string.get_wxpay_info_failed).toString())
                }
            })
    }
}
