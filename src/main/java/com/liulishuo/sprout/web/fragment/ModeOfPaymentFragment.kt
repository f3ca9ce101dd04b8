/*
 * Shows a bottom-anchored dialog where the user picks WeChat or Alipay and confirms payment for a
 * bundle, showing its name, price and quantity. A shared instance comes from getInstance and is
 * set up through withBundle, withContext and withPaymentInterface before show; these values carry
 * over to later shows until replaced. The choice lives in wechatSelected, reset to WeChat on each
 * new view and drawn by updatePayStatus. Clicks on the agreement, close and two method rows go
 * through the single onClick to the listener.
 */
package com.liulishuo.sprout.web.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.StringUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.view.UnderLineTextView
import com.liulishuo.sprout.web.ElectronicTransactionActivity
import com.liulishuo.sprout.web.mvp.WebApi

class ModeOfPaymentFragment : DialogFragment(), View.OnClickListener {

  private var bundle: WebApi.Bundle? = null
  private var paymentInterface: modeOfPayInterface? = null
  private var mContext: Context? = null
  /**
   * True means WeChat is chosen, false Alipay; it drives both status icons and the value passed to
   * onPay and onPayWayChanged.
   */
  private var wechatSelected = true

  companion object {
    /**
     * One fragment is kept and reused until it is destroyed. Bundle, context and listener stay from
     * earlier shows until they are replaced with the with* methods.
     */
    @SuppressLint("StaticFieldLeak")
    private var instance: ModeOfPaymentFragment? = null

    private fun setInstance(fragment: ModeOfPaymentFragment) {
      instance = fragment
    }

    private fun getOrCreateInstance(): ModeOfPaymentFragment? {
      if (instance == null) {
        setInstance(ModeOfPaymentFragment())
      }
      return instance
    }

    fun getInstance() = getOrCreateInstance()!!
  }

  override fun onStart() {
    super.onStart()
    dialog?.run {
      val window = window!!
      val params = window.attributes
      params.gravity = Gravity.BOTTOM
      params.width = WindowManager.LayoutParams.MATCH_PARENT
      window.attributes = params
      window.setBackgroundDrawable(
        ColorDrawable(ContextCompat.getColor(activity!!, android.R.color.transparent))
      )
      // A tap outside the window closes the dialog.
      setCanceledOnTouchOutside(true)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    if (instance === this) {
      instance = null
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    dialog?.requestWindowFeature(DialogFragment.STYLE_NO_TITLE)
    // Resets to WeChat on each new view, since the reused instance would otherwise keep the last
    // choice.
    wechatSelected = true
    return inflater.inflate(R.layout.dialog_mode_of_payment, container, false)
      .apply { slideIn(this) }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Both calls use requireView, so they can only run once the view exists; here they run once
    // per view creation.
    bindBundle()
    updatePayStatus()
    requireView().findViewById<UnderLineTextView>(R.id.tv_agreement)
      .apply {
        setOnClickListener(this@ModeOfPaymentFragment)
      }
    requireView().findViewById<TextView>(R.id.tv_pay)
      .apply {
        setOnSingleClickListener(1000) {
          reportClick("click_pay")
          // A pay tap sends two click events, one for the button and one for the chosen method,
          // then passes the choice to onPay.
          reportClick(if(wechatSelected) "select_wechat" else "select_alipay")
          paymentInterface?.onPay(wechatSelected)
        }
      }

    requireView().findViewById<View>(R.id.v_wechat_pay)
      .apply {
        setOnClickListener(this@ModeOfPaymentFragment)
      }
    requireView().findViewById<View>(R.id.v_alipay)
      .apply {
        setOnClickListener(this@ModeOfPaymentFragment)
      }
    requireView().findViewById<ImageView>(R.id.iv_close)
      .apply {
        setOnClickListener(this@ModeOfPaymentFragment)
      }
    SensorsEventHelper
      .createSensorEvent("ThirdPartyPayPageView")
      .addString("application", "sprout")
      .addString("page_name", "7001")
      .track()
  }

  private fun reportClick(position: String) {
    SensorsEventHelper.createSensorEvent(
      "ThirdPartyPayPageClick"
    ).addString("application", "sprout")
      .addString("page_name", "7001")
      .addString("position", position)
      .track()
  }

  override fun show(manager: FragmentManager, tag: String?) {
    // A null tag makes show return without showing the dialog and without calling onShown.
    if (tag == null) return
    super.show(manager, tag)
    paymentInterface?.onShown()
  }

  private fun bindBundle() {
    bundle?.let {
      // Takes the quantity of the first variation only; first() throws if product_variations is
      // empty.
      val quantity: String = it.product_variations.first().quantity.toString()
      requireView().findViewById<TextView>(R.id.tv_title)
        .apply {
          text = it.name
        }
      requireView().findViewById<TextView>(R.id.tv_price).apply {
        // The price argument is price_cents divided by 100 through StringUtil.divide; the text
        // stays unset if no context was given.
        text = mContext?.getString(
          R.string.mode_of_payment_content,
          StringUtil.divide(it.price_cents, 100),
          quantity
        )
      }
    }
  }


  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.tv_agreement -> {
        paymentInterface?.onElectronicTransaction()
        // Opens ElectronicTransactionActivity with the context from withContext; nothing opens if
        // none was set.
        mContext?.startActivity(Intent(mContext, ElectronicTransactionActivity::class.java))
      }
      R.id.iv_close -> {
        reportClick("close_payWindow")
        // Close only reports and notifies the listener; the dialog is not dismissed here.
        paymentInterface?.onClosed()
      }
      R.id.v_wechat_pay -> {
        wechatSelected = true
        updatePayStatus()
        paymentInterface?.onPayWayChanged(wechatSelected)
      }
      R.id.v_alipay -> {
        wechatSelected = false
        updatePayStatus()
        paymentInterface?.onPayWayChanged(wechatSelected)
      }
    }
  }

  private fun updatePayStatus() {
    requireView().findViewById<ImageView>(R.id.iv_wechat_pay_status).apply {
      // The two icons are always opposite: the chosen method gets icon_payway_choose, the other
      // icon_payway_unchoose.
      background = resources.getDrawable(if (wechatSelected) R.mipmap.icon_payway_choose else R.mipmap.icon_payway_unchoose)
    }
    requireView().findViewById<ImageView>(R.id.iv_alipay_status).apply {
      background = resources.getDrawable(if (wechatSelected) R.mipmap.icon_payway_unchoose else R.mipmap.icon_payway_choose)
    }
  }

  private fun slideIn(view: View) {
    // The view starts a full own height below its place (Y from 1 to 0 relative to itself) and
    // slides up over 400 ms; fillAfter keeps the final position.
    val slideIn = TranslateAnimation(
      Animation.RELATIVE_TO_SELF,
      0f,
      Animation.RELATIVE_TO_SELF,
      0f,
      Animation.RELATIVE_TO_SELF,
      1f,
      Animation.RELATIVE_TO_SELF,
      0f
    ).apply {
      duration = 400
      fillAfter = true
      isFillEnabled = true
    }
    view.startAnimation(slideIn)
  }

  fun withPaymentInterface(dialogInterface: modeOfPayInterface): ModeOfPaymentFragment {
    this.paymentInterface = dialogInterface
    return this
  }

  fun withBundle(bundle: WebApi.Bundle): ModeOfPaymentFragment {
    this.bundle = bundle
    return this
  }

  /**
   * The context is used for the price string and to start the agreement screen, and the shared
   * instance holds it until it is replaced or destroyed.
   */
  fun withContext(context: Context): ModeOfPaymentFragment {
    this.mContext = context
    return this
  }

  interface modeOfPayInterface {
    fun onShown()
    fun onClosed()
    fun onElectronicTransaction()
    fun onPay(wechatSelected: Boolean)
    fun onPayWayChanged(wechatSelected: Boolean)
  }
}
