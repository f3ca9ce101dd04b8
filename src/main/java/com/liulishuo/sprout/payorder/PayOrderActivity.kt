/*
 * Shows a checkout screen for one order passed in by launch, lets the user pick Alipay or WeChat
 * Pay and tick the terms, and sends the chosen payment request through a presenter. The presenter
 * answers through the inner PayOrderView, which hands the reply to PayUtil, and PayUtil then calls
 * this activity's onSuccess, onFailed or onCancel. The flag isAlipay decides both which tile is
 * highlighted and which presenter call tv_pay makes. Selections and most outcomes are logged with
 * doUmsAction under the "order_pay" context set in initData.
 */
package com.liulishuo.sprout.payorder

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.View
import com.liulishuo.brick.ums.UmsParam
import com.liulishuo.lingoweb.utils.WebUtil
import com.liulishuo.sprout.BaseActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.confirmOrder.ConfirmOrderApi
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.PayUtil
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.view.PayOrderProgressDialog
import com.liulishuo.sprout.web.ElectronicTransactionActivity
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.sprout.web.mvp.WebApi
import kotlinx.android.synthetic.main.activity_pay_order.*

class PayOrderActivity : BaseActivity(), View.OnClickListener, PayUtil.OnPayResultListener {
    private lateinit var requestParameter: ConfirmOrderApi.RequestParameter
    private val presenter : PayOrderContract.Presenter = PayOrderPresenter(PayOrderModel().resolve() as PayOrderContract.Model, PayOrderView().resolve() as PayOrderContract.View).resolve() as PayOrderContract.Presenter
    // False means WeChat Pay; only the two payment tiles change it.
    private var isAlipay = true
    // Starts true; each checkbox click flips it and sets tv_pay enabled to match, so paying is
    // blocked while it is false.
    private var isAgreeAgreement: Boolean = true
    // Created on the first show and reused afterwards.
    private var progressDialog: PayOrderProgressDialog? = null

    companion object {
        fun launch(parameters: ConfirmOrderApi.RequestParameter, activity : Activity) {
            val intent = Intent(activity, PayOrderActivity::class.java)
            // The "order_input" key must match the one initData reads; the parameter object
            // travels as a Serializable extra.
            intent.putExtra("order_input", parameters)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_pay_order

    override fun initData() {
        super.initData()
        // The cast throws if the extra is missing or of another type; every later use of this
        // lateinit field relies on it being set here.
        requestParameter = intent.getSerializableExtra("order_input") as ConfirmOrderApi.RequestParameter
        initUmsContext("order", "order_pay", mapOf(
                Pair("bundle_upc", requestParameter.upc),
                Pair("price_cents", requestParameter.price)
        ))
    }

    override fun initView() {
        super.initView()
        v_alipay.setOnClickListener(this)
        v_wxpay.setOnClickListener(this)
        tv_pay.setOnClickListener(this)
        cbx_agree_agreement.setOnClickListener(this)
        tv_agreement.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        // Reads requestParameter, so it needs initData to have run first.
        refreshContentUI()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.v_alipay -> {
                isAlipay = true
                refreshPayWayUI()
                doUmsAction("select_payment", UmsParam("payment", getPayWay()))
            }

            R.id.v_wxpay -> {
                isAlipay = false
                refreshPayWayUI()
                doUmsAction("select_payment", UmsParam("payment", getPayWay()))
            }

            R.id.tv_pay -> {
                // The request sent depends only on the last payment tile tapped; the reply comes
                // back through PayOrderView.
                if (isAlipay) {
                    presenter.getAlipayParameter(requestParameter)
                }
                else {
                    presenter.getWeChatPayParameter(requestParameter)
                }
                doUmsAction("click_pay", UmsParam("payment", getPayWay()))
            }

            R.id.cbx_agree_agreement -> {
                isAgreeAgreement = !isAgreeAgreement
                refreshAgreeStatusUI()
                // Logged as 1 or 0 through getAgreeStatus; for example, the first click after the
                // default true logs 0.
                doUmsAction("check_tos", UmsParam("checked", getAgreeStatus().toString()))
            }

            R.id.tv_agreement -> {
                doUmsAction("click_tos")
                startActivity(Intent(this, ElectronicTransactionActivity::class.java))
            }

            R.id.iv_back -> {
                finish()
            }
        }
    }

    private fun getAgreeStatus(): Int {
        return if (isAgreeAgreement) {
            1
        } else {
            0
        }
    }

    private fun getPayWay(): String {
        return if (isAlipay) {
            "Alipay"
        } else {
            "WeChatpay"
        }
    }

    private fun refreshPayWayUI() {
        if (isAlipay) {
            iv_alipay.background = resources.getDrawable(R.mipmap.icon_payway_choose)
            // Setting resource 0 clears the other tile's background, so only one tile looks
            // selected.
            iv_wxpay.setBackgroundResource(0)
        }
        else {
            iv_wxpay.background = resources.getDrawable(R.mipmap.icon_payway_choose)
            iv_alipay.setBackgroundResource(0)
        }
    }

    private fun refreshAgreeStatusUI() {
        tv_pay.isEnabled = isAgreeAgreement
    }

    private fun refreshContentUI() {
        requestParameter?.let {
            tv_course_name.text = requestParameter.subject
            // The price is passed to the course_price format string as it arrives in the request,
            // with no unit conversion here.
            tv_course_price.text = getString(R.string.course_price, requestParameter.price)
        }
    }

    inner class PayOrderView : PayOrderContract.View {

        override fun jumpAlipay(response: ConfirmOrderApi.AliPayResponse) {
            // Only the signed string from the Alipay reply is passed on; PayUtil reports the
            // outcome back to this activity as its listener.
            PayUtil.create(this@PayOrderActivity).payWithAlipay(this@PayOrderActivity, response.signedString)
        }

        override fun jumpWXpay(response: WebApi.WeChatPayResponse) {
            PayUtil.create(this@PayOrderActivity).payWithWechat(this@PayOrderActivity, response)
        }

        override fun getAlipayParameterError(msg: String) {
            ToastUtil.showShort(this@PayOrderActivity, msg)
        }

        override fun getWeChatPayParameterError(msg: String) {
            ToastUtil.showShort(this@PayOrderActivity, msg)
        }

        override fun showProgress(show: Boolean) {
            this@PayOrderActivity.showProgress(show)
        }

        override lateinit var presenter: PayOrderContract.Presenter

    }

    override fun showProgress(show: Boolean) {
        if (show) {
            // One dialog is kept, so repeated shows don't stack new dialogs.
            if (progressDialog == null) {
                progressDialog = PayOrderProgressDialog(this)
            }
            progressDialog?.show()
        } else{
            progressDialog?.let {
                progressDialog?.dismiss()
            }
        }
    }

    private fun buildJumpUrl(): String {
        // WebUtil.appendUrl adds the order id, subject and upc to this base under the keys
        // orderId, name and upc.
        val url = Config.webHost + "pay-code?"
        val jumpUrl = WebUtil.appendUrl(url, mapOf(
                "orderId" to requestParameter.order_id.toString(),
                "name" to requestParameter.subject,
                "upc" to requestParameter.upc
        ))
        return jumpUrl
    }

    override fun onSuccess() {
        // Result "1" marks success, paired with "0" in onCancel; onFailed logs nothing and only
        // shows a toast.
        doUmsAction("pay_result", mapOf(
                "payment" to getPayWay(),
                "result" to "1"
                ))
        // The 100 ms post defers opening the web page and closing this screen until after the
        // current callback has returned.
        Handler().postDelayed({
            WebActivityHelper.launch(buildJumpUrl(), this)
            finish()
        }, 100)
    }

    override fun onFailed(errMsg: String?) {
        // errMsg is ignored; the toast text is fixed.
        ToastUtil.showShort(this, "支付失败")
    }

    override fun onCancel() {
        doUmsAction("pay_result", mapOf(
                "payment" to getPayWay(),
                "result" to "0"

        ))
        // The screen stays open, so the user can tap pay again.
        ToastUtil.showShort(this, "支付取消")
    }
}
