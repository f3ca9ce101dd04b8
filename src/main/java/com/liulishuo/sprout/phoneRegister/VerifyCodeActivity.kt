/*
 * Runs the SMS-code screen of phone login. It reads the pending SMS step from the intent and waits
 * 60 seconds before it allows a resend. Once six characters are typed, it passes the code to
 * VerifyCodePresenter. The presenters call back through the View methods to report sent codes and
 * warnings, log events and open the next screen. Every AuthEnv member forwards to SproutLogin.
 * Both presenters and the GT3GeetestUtilsBind helper register their cleanup in one
 * CompositeSubscription, which onDestroy unsubscribes after it cancels the timer.
 */
package com.liulishuo.sprout.phoneRegister

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView

import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.geetest.sdk.Bind.O000000o
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.russell.AppIdKind
import com.liulishuo.russell.AuthContextPrelude
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthEnvs
import com.liulishuo.russell.InitiateSms
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.requestVerificationCode
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.launcher.CreateLearnPlanActivity
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoActivity
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.showDialog
import com.liulishuo.sprout.view.SmsCodeEditText
import com.liulishuo.ums.UmsEvent

import kotlin.LazyThreadSafetyMode.NONE

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class VerifyCodeActivity : PhoneLoginActivity(), AuthEnv, RxJava1Api, VerifyCodeContract.View {

    private val sproutLogin = SproutLogin

    override val baseURL: String get() = sproutLogin.baseURL

    override val appIdKind: AppIdKind get() = sproutLogin.appIdKind

    override val clientPlatform: String get() = sproutLogin.clientPlatform

    override val Context.deviceId: String
        get() {
            return AuthEnvs.deviceId(sproutLogin, this)
        }

    override val network: AuthNetwork get() = sproutLogin.network

    override val poolId: String get() = sproutLogin.poolId

    override val prelude: AuthContextPrelude get() = sproutLogin.prelude

    override fun getLayoutId(): Int {
        return R.layout.activity_verfiy_code
    }

    /**
     * Holds the teardown actions registered in initData and by gt3GeetestUtilsBind, so a single
     * unsubscribe in onDestroy runs them all.
     */
    private val compositeSubscription: CompositeSubscription by lazy { CompositeSubscription() }

    private lateinit var verifyPresenter: VerifyCodeContract.Presenter

    /**
     * Skips null subscriptions, so callers can chain this without a null check.
     */
    private fun Subscription?.addSubscription() {
        if (null != this) {
            compositeSubscription.add(this)
        }
    }

    override fun showWarningRes(resId: Int) {
        ToastUtil.showShortResource(this, resId)
        // Clearing the field lets the next six typed characters trigger verification again.
        findViewById<SmsCodeEditText>(R.id.verifiy_code_edit).text = null
    }

    private lateinit var next: RespondSMSWithoutCode

    /**
     * Replaces the stored step with the one returned for the newly sent code, so later verifyCode
     * calls use it, and restarts the countdown.
     */
    override fun onCodeSent(next: RespondSMSWithoutCode) {
        this.next = next
        resetTimer()
    }

    override fun goToHome() {
        goToMain()
    }

    /**
     * Runs 60 000 ms with a tick every 1 000 ms. It is created lazily on the first resetTimer call
     * and reused on every restart.
     */
    private val countDownTimer: TimeCount by lazy { TimeCount(60000, 1000) }

    private fun goToMain() {
        MainActivity.start(this)
    }

    override fun onUserLoggedIn(user: User) {
        SproutLog.i("VerifyCodeActivity", "goToSubmitChileInfo")
        // With children already known, the child is given a nick made of "kid_" and the last four
        // characters of the login (login "abc12345" gives "kid_2345") and is submitted. Otherwise
        // the child-info screen is opened.
        if (UserManager.children != null) {
            SproutLog.i("VerifyCodeActivity", "register process A")
            val child = UserManager.children
            if (child != null) {
                child.nick = "kid_" + user.login.takeLast(4)
                verifyPresenter.submitChildren(child)
            }
        } else {
            SubmitChildInfoActivity.launch(this)
        }

    }

    private val successResult = "1"
    override fun trackLoginResult(result: String, childRegistered: String) {
        // Only a result equal to "1" adds child_registered to the event. Any other result is
        // logged without it.
        if (result == successResult) {
            UmsEvent.track(
                    "login_result", mapOf("category" to "login", "page_name" to "auth_code",
                    "login_channel" to "2", "child_registered" to childRegistered, "result" to result))
        } else {
            UmsEvent.track(
                    "login_result", mapOf("category" to "login", "page_name" to "auth_code",
                    "login_channel" to "2", "result" to result))
        }

    }

    override fun goToCreateLearnPlan() {
        CreateLearnPlanActivity.start(this)
    }

    override fun trackRegisterSuccess() {
        val user = UserManager.getCurrentUser()
        // user_id is null when there is no current user.
        val map = mutableMapOf(
            "category" to "login",
            "page_name" to "name",
            "device_id" to DeviceUtil.getDeviceId(this),
            "user_id" to user?.id
        )
        // oaid is added only when it is non-empty.
        if (!TextUtils.isEmpty(UmsHelper.getOAID(context))) {
            map["oaid"] = UmsHelper.getOAID(context)
        }
        UmsEvent.track("register_success", map)
    }

    override fun showToastRes(resId: Int) {
        ToastUtil.showShortResource(this, resId)
    }

    override fun trackAuthResult(success: String) {
        UmsEvent.track(
                "auth", mapOf("category" to "login", "page_name" to "auth_code",
                "success" to success))
    }

    override fun initData() {
        readIntentExtras()
        // RequestCodePresenter's request lambda builds the verification-code call with
        // gt3GeetestUtilsBind, so that helper is only created when a code is first requested.
        trackPage("login", "auth_code", NameValueString("type", "0"))
        (RequestCodePresenter(this, { request: InitiateSms ->
            requestVerificationCode().invoke().toSingle(this@VerifyCodeActivity, gt3GeetestUtilsBind, request)
        })).also {
            // Inside Action0 `it` is still the presenter from also, so unsubscribing the composite
            // calls the presenter's dispose.
            Subscriptions.create {
                it.dispose()
            }.addSubscription()
            // presenter is not declared here, and the resend click in TimeCount calls requestCode
            // on it.
            presenter = it
        }

        (VerifyCodePresenter(VerifyCodeDataSource(this).resolve() as VerifyCodeContract.DataSource, this)).also {
            Subscriptions.create {
                it.dispose()
            }.addSubscription()
            verifyPresenter = it
        }
    }

    override fun initView() {
        // Reads next.mobile below, so readIntentExtras must already have run, or the lateinit next
        // throws.
        resetTimer()
        clearCode()
        findViewById<SmsCodeEditText>(R.id.verifiy_code_edit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val code =
                    findViewById<SmsCodeEditText>(R.id.verifiy_code_edit).text?.toString()

                // a complete code has 6 digits
                if (code != null && 6 == code.length) {
                    verifyPresenter.verifyCode(next, code)
                }

            }

        })
        findViewById<TextView>(R.id.verifiy_phone_text).text =
            resources.getString(R.string.verifiy_tips_text, next.mobile)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            createBackDialog()
        }
    }

    private fun clearCode() {
        findViewById<SmsCodeEditText>(R.id.verifiy_code_edit).showKeyboard()
        // The Handler is bound to the current thread's looper, and it asks for the keyboard a
        // second time 500 ms later.
        Handler().postDelayed({
            findViewById<SmsCodeEditText>(R.id.verifiy_code_edit).showKeyboard()
        }, 500)
    }

    private fun readIntentExtras() {
        // Setting the class loader first lets the RespondSMSWithoutCode parcelable be
        // unmarshalled. A missing "key_next" extra makes the !! throw.
        intent.setExtrasClassLoader(RespondSMSWithoutCode::class.java.classLoader)
        next = intent.extras?.getParcelable<RespondSMSWithoutCode>("key_next")!!

    }

    private fun createBackDialog() {
        AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.verifiy_code_back_dialog))
            .setPositiveButton(
                resources.getString(R.string.confirm)
            ) { _, _ ->
                finish()
            }
            .setNegativeButton(
                resources.getString(R.string.wait)
            ) { dialog, _ ->
                dialog?.dismiss()
            }.create().showDialog()
    }

    override fun onDestroy() {
        // Cancelling first stops onTick and onFinish from touching views after the activity is
        // gone.
        countDownTimer.cancel()
        super.onDestroy()
        compositeSubscription.unsubscribe()
    }

    inner class TimeCount internal constructor(
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Re-enables the countdown text and makes it a resend button that requests a new code for
         * the same mobile. The new code comes back through onCodeSent, which restarts the timer.
         */
        override fun onFinish() {
            findViewById<TextView>(R.id.count_time_text).isEnabled = true
            findViewById<TextView>(R.id.count_time_text).text =
                resources.getString(R.string.retry_verifiy_code_send)
            findViewById<TextView>(R.id.count_time_text).setOnClickListener {
                trackEvent("resend")
                presenter.requestCode(next.mobile)
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.count_time_text).text =
                resources.getString(R.string.verifiy_code_again_send, (millisUntilFinished / 1000).toString())
        }

    }


    private fun resetTimer() {
        // Cancelling before start restarts the full 60 s even if a countdown is still running. The
        // view is disabled until onFinish enables it again.
        countDownTimer.cancel()
        countDownTimer.start()

        findViewById<TextView>(R.id.count_time_text).isEnabled = false
    }

    /**
     * NONE skips locking. On first access the helper is built and its cancel calls are registered
     * for onDestroy.
     */
    private val gt3GeetestUtilsBind: GT3GeetestUtilsBind by lazy(NONE) {

        GT3GeetestUtilsBind(this).also {
            Subscriptions.create {
                it.cancelUtils()
                it.cancelAllTask()
                it.removeCallback()
            }.addSubscription()
            // This call runs only when the device model matches one of the two listed values and
            // the SDK level equals O_MR1.
            if ((Build.MODEL == "PBAT00" || Build.MODEL == "PBAM00") && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                O000000o.O000000o(applicationContext).O00000o0()
            }
        }
    }


}
