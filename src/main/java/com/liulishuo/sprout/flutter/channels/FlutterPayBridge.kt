/*
 * Handles the Flutter "pay" call in three stages. First it looks up the bundle by UPC. If the
 * bundle is available, it fetches WeChat Pay or Alipay parameters from the server. It then hands
 * them to PayUtil with the current FlutterBoost activity. The Flutter callback is held in a field.
 * It is answered once, through callbackToFlutter, by whichever comes first: a PayUtil listener
 * result, a network or validation error, or the lifecycle listener seeing a BaseFlutterActivity
 * resume. Results are PayResultStatus ordinals wrapped in Result.
 */
package com.liulishuo.sprout.flutter.channels

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.flutter.BaseFlutterActivity
import com.liulishuo.sprout.utils.PayUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.web.mvp.WebApi
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

@FlutterBridge(name = "com.liulishuo.sprout.pay")
class FlutterPayBridge : BaseFlutterBridge(), PayUtil.OnPayResultListener {
  /**
   * The pending Flutter reply. It is nulled after the first answer, so later results or resumes
   * are dropped.
   */
  private var callback: FlutterMethodCallback? = null
  /**
   * Assigned only in pay, so getWXPayResponse and getAliPayResponse must only run after pay has
   * started.
   */
  private lateinit var webApi: WebApi

  @FlutterMethod(name = "pay")
  fun pay(params: PayParams, callback: FlutterMethodCallback) {
    SproutLog.i(
        TAG,
        "pay param bundleUpc = ${params.bundleUpc}, orderId = ${params.orderId}, type = ${params.type}"
    )
    // Replaces any earlier pending callback, which then never gets an answer.
    this.callback = callback
    // Registered before any network request, so a resume at any later point answers Cancel if
    // nothing has answered yet.
    SproutApplication.instance.registerActivityLifecycleCallbacks(activityLifecycleCallback)
    webApi = Api.createNormalNoAuthApi(WebApi::class.java)
    // Requests run on the computation scheduler and are observed on the main thread, so every
    // branch below calls back from the main thread.
    webApi.getBundle(params.bundleUpc)
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(object : SingleObserver<WebApi.Bundle> {
          override fun onSuccess(o: WebApi.Bundle) {
            handleBundle(o)
          }

          override fun onSubscribe(d: Disposable) {
          }

          override fun onError(e: Throwable) {
            callbackToFlutter(error = FlutterChannelError(GET_BUNDLE_ERROR, GET_BUNDLE_ERROR_MESSAGE, GET_BUNDLE_ERROR_MESSAGE))
          }

          private fun handleBundle(bundle: WebApi.Bundle) {
            // Only status 1 lets the payment go ahead. Any other status answers with
            // BUNDLE_NOT_EXIST.
            if (bundle.status == 1) {
              // A type of 0 selects WeChat Pay and 1 selects Alipay. Any other value answers with
              // PAY_TYPE_NOT_SUPPORT.
              when (params.type) {
                0 -> getWXPayResponse(params.orderId, bundle.name, bundle.desc)
                1 -> getAliPayResponse(params.orderId, bundle.name, bundle.desc)
                else -> callbackToFlutter(
                    error = FlutterChannelError(
                        PAY_TYPE_NOT_SUPPORT,
                        PAY_TYPE_NOT_SUPPORT_MESSAGE,
                        PAY_TYPE_NOT_SUPPORT_MESSAGE
                    )
                )
              }
            } else {
              callbackToFlutter(
                  error = FlutterChannelError(
                      BUNDLE_NOT_EXIST,
                      BUNDLE_NOT_EXIST_MESSAGE,
                      BUNDLE_NOT_EXIST_MESSAGE
                  )
              )
            }
          }
        })
  }

  private val activityLifecycleCallback = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
      // Returning to a BaseFlutterActivity before PayUtil reports counts as a cancel. Example: the
      // user backs out of the payment app, and Flutter gets Result(2).
      if (activity is BaseFlutterActivity) {
        // user had returned from flutter activity
        callbackToFlutter(Result(PayResultStatus.Cancel.ordinal))
        // The listener removes itself only here, on the first BaseFlutterActivity resume after
        // registration.
        SproutApplication.instance.unregisterActivityLifecycleCallbacks(this)
      }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

  }

  /**
   * Sends the error first, then the result, if both are given. It then clears the callback, so
   * each pay call is answered at most once.
   */
  private fun callbackToFlutter(result: Any? = null, error: FlutterChannelError? = null) {
    error?.let {
      callback?.onError(error)
    }

    result?.let {
      callback?.onSuccess(result)
    }

    callback = null
  }

  private fun getWXPayResponse(orderId: Int, subject: String, body: String) {
    webApi.requestWeChatPayParams(orderId, subject, body, "APP")
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(object : SingleObserver<WebApi.WeChatPayResponse> {
          override fun onSuccess(o: WebApi.WeChatPayResponse) {
            handleWeChatPayResponse(o)
          }

          override fun onSubscribe(d: Disposable) {
          }

          override fun onError(e: Throwable) {
            callbackToFlutter(
                error = FlutterChannelError(
                    WECHAT_PAY_ERROR,
                    WECHAT_PAY_ERROR_MESSAGE,
                    WECHAT_PAY_ERROR_MESSAGE
                )
            )
          }

          private fun handleWeChatPayResponse(t: WebApi.WeChatPayResponse) {
            goToWXPay(t)
          }

        })
  }

  private fun getAliPayResponse(orderId: Int, subject: String, body: String) {
    webApi.requestAliPayParams(orderId, subject, body, "lls_edu")
        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(object : SingleObserver<WebApi.AliPayResponse> {
          override fun onSuccess(o: WebApi.AliPayResponse) {
            handleAliPayResponse(o)
          }

          override fun onSubscribe(d: Disposable) {
          }

          override fun onError(e: Throwable) {
            callbackToFlutter(
                error = FlutterChannelError(
                    ALI_PAY_ERROR,
                    ALI_PAY_ERROR_MESSAGE,
                    ALI_PAY_ERROR_MESSAGE
                )
            )
          }

          private fun handleAliPayResponse(t: WebApi.AliPayResponse) {
            goToAliPay(t.signedString)
          }
        })
  }

  private fun goToWXPay(weChatPayResponse: WebApi.WeChatPayResponse) {
    // PayUtil.create(this) makes this bridge the OnPayResultListener, so onSuccess, onFailed and
    // onCancel below finish the call.
    PayUtil.create(this).payWithWechat(FlutterBoost.instance().currentActivity(), weChatPayResponse)
  }

  private fun goToAliPay(signedString: String) {
    PayUtil.create(this).payWithAlipay(FlutterBoost.instance().currentActivity(), signedString)
  }

  /**
   * Success maps to ordinal 0.
   */
  override fun onSuccess() {
    callbackToFlutter(Result(PayResultStatus.Success.ordinal))
  }

  /**
   * errMsg is not passed on. Flutter only sees Failed, ordinal 1.
   */
  override fun onFailed(errMsg: String?) {
    callbackToFlutter(Result(PayResultStatus.Failed.ordinal))
  }

  /**
   * Cancel maps to ordinal 2. This is the same value the lifecycle listener sends.
   */
  override fun onCancel() {
    callbackToFlutter(Result(PayResultStatus.Cancel.ordinal))
  }

  /**
   * bundleUpc picks the bundle to look up, orderId is sent to the server, and type selects the
   * channel (0 or 1).
   */
  data class PayParams(val bundleUpc: String, val orderId: Int, val type: Int) : SPKeepable
  data class Result(val result: Int) : SPKeepable

  companion object {
    const val TAG = "FlutterPayBridge"
    /**
     * Error codes run from -1001 to -1005. Each message constant is passed as both the message and
     * the details of FlutterChannelError.
     */
    const val BUNDLE_NOT_EXIST = "-1001"
    const val BUNDLE_NOT_EXIST_MESSAGE = "商品已下架"
    const val GET_BUNDLE_ERROR = "-1002"
    const val GET_BUNDLE_ERROR_MESSAGE = "获取商品信息失败"
    const val ALI_PAY_ERROR = "-1003"
    const val ALI_PAY_ERROR_MESSAGE = "获取支付宝信息失败"
    const val WECHAT_PAY_ERROR = "-1004"
    const val WECHAT_PAY_ERROR_MESSAGE = "获取微信支付信息失败"
    const val PAY_TYPE_NOT_SUPPORT = "-1005"
    const val PAY_TYPE_NOT_SUPPORT_MESSAGE = "支付方式不支持"
  }

  /**
   * Flutter receives these ordinals, so reordering the entries changes the values it sees.
   */
  enum class PayResultStatus {
    Success, Failed, Cancel
  }
}
