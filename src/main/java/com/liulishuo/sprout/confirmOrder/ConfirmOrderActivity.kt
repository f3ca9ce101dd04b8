/*
 * Shows the details of the bundle whose upc arrives in the launch intent, lets the user confirm
 * it, and then opens the pay-order screen with the new order. initData must store the upc before
 * initView asks the presenter to load details. The inner view receives the presenter's results,
 * and showOrderDetails saves the bundle that both the confirm click and the pay-order hand-off
 * read.
 */
package com.liulishuo.sprout.confirmOrder

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.liulishuo.analytics.Analytics
import com.liulishuo.sprout.BaseActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.utils.StringUtil
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.payorder.PayOrderActivity

class ConfirmOrderActivity : BaseActivity() {

    companion object {
        /**
         * The extra key "upc" must match the one read in initData.
         */
        fun launch(upc: String, activity: Activity) {
            val intent = Intent(activity, ConfirmOrderActivity::class.java)
            intent.putExtra("upc", upc)
            activity.startActivity(intent)
        }
    }

    /**
     * Stays empty if the intent carries no upc extra, and that empty value is then what gets
     * loaded and tracked.
     */
    private var mBundleUpc: String = ""
    /**
     * Set only in showOrderDetails, so it is unset until a load succeeds.
     */
    private lateinit var mBundleDetails: ConfirmOrderApi.Bundle

    /**
     * Built when the activity is constructed, so the presenter and its view exist before any
     * lifecycle callback runs.
     */
    private var presenter: ConfirmOrderPresenter =
            ConfirmOrderModule().provide().let {
                ConfirmOrderPresenter(
                        it,
                        ConfirmOrderView().resolve() as ConfirmOrderContract.View
                )
            }


    override fun initData() {
        if (intent != null && intent.getStringExtra("upc") != null) {
            mBundleUpc = intent.getStringExtra("upc")
        }
    }

    override fun initView() {
        presenter.loadOrderDetails(mBundleUpc)

        this.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // Clicks before the details load are ignored, which keeps goToPayOrderPage from
            // reading an unset mBundleDetails.
            if (!::mBundleDetails.isInitialized) return@setOnClickListener
            presenter.createOrder(ConfirmOrderApi.OrderInput(mBundleUpc))

        }

        this.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_confirm_order
    }


    inner class ConfirmOrderView : ConfirmOrderContract.View {
        override lateinit var presenter: ConfirmOrderContract.Presenter

        override fun showOrderDetails(bundle: ConfirmOrderApi.Bundle) {
            this@ConfirmOrderActivity.mBundleDetails = bundle
            findViewById<TextView>(R.id.tv_course_content).apply {
                text = bundle.name
            }
            findViewById<TextView>(R.id.tv_course_des).apply {
                text = bundle.desc
            }
            findViewById<TextView>(R.id.tv_price).apply {
                text = getString(R.string.course_price, StringUtil.divide(bundle.price_cents, 100))
            }

            Analytics.track("order_confirm", "order", mapOf("bundle_upc" to mBundleUpc, "price_cents" to bundle.price_cents.toString()))
        }

        override fun showOrderDetailsError(msg: String) {
            ToastUtil.showShort(context, msg)

            // The event is still sent on failure, with the price reported as "0".
            Analytics.track("order_confirm", "order", mapOf("bundle_upc" to mBundleUpc, "price_cents" to "0"))
        }

        /**
         * Reads mBundleDetails, which the confirm-button guard ensures is set when the order came
         * from that click.
         */
        override fun goToPayOrderPage(orderId: ConfirmOrderApi.OrderId) {
            doUmsAction("click_confirm_purchase")
            PayOrderActivity.launch(
                    ConfirmOrderApi.RequestParameter(
                            orderId.orderId,
                            mBundleDetails.name,
                            mBundleDetails.desc,
                            StringUtil.divide(mBundleDetails.price_cents, 100),
                            mBundleUpc
                    ),
                    this@ConfirmOrderActivity
            )
        }

        override fun showProgress(show: Boolean) {
            if (show) this@ConfirmOrderActivity.showProgress(true) else this@ConfirmOrderActivity.showProgress(false)
        }
    }


}
