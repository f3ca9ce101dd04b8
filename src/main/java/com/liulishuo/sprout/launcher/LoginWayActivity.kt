/*
 * Presents WeChat as the recommended way to sign in, with a button that opens LauncherActivity for
 * phone login. A WeChat tap checks the consent box, wraps the callback-based loginWechat in a
 * Single, and hands its Either to handleAuthResult on the UI thread. A token is stored through
 * UserManager, and presenter.checkLoginWay takes over, answering through the inner LoginWayView. A
 * mobile-verification demand instead opens a screen with request code 1, whose result goes to
 * OneTapHelper.login. loginDisposable holds the running attempt and is disposed in onDestroy.
 */
package com.liulishuo.sprout.launcher

import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.Swizzle
import com.liulishuo.russell.rootCause
import com.liulishuo.russell.api.predef.PredefApi
import com.liulishuo.russell.api.rxjava2.RxJava2Api
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthActivity
import com.liulishuo.russell.ui.real_name.getCode
import com.liulishuo.russell.ui.real_name.toNavigationIntent
import com.liulishuo.russell.wechat.WechatNotInstalledException
import com.liulishuo.sprout.CrashManager
import com.liulishuo.sprout.DefaultUmsSetter
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.russell.russellExceptionMessage
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoActivity
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.web.WebActivityHelper

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_login_way.*

class LoginWayActivity : BaseActivity(), AuthEnv by SproutLogin, Swizzle by Swizzle.defaultInstance(),
    PredefApi, RxJava2Api {

    // At most one WeChat attempt is live: each new attempt disposes the previous one, and
    // onDestroy disposes and clears it.
    private var loginDisposable: Disposable? = null

    // Built during construction, before onCreate, from the inner view, a data source over this
    // activity, SproutLogin and app schedulers; the result of resolve is cast back to the contract
    // type.
    private val presenter: LoginWayContract.Presenter = LoginWayPresenter(
            DefaultUmsSetter(),
            LoginWayView().resolve() as LoginWayContract.View,
            LoginWayDataSource(this).resolve() as LoginWayContract.DataSource,
            SproutLogin,
            AppSchedulerProvider()).resolve() as LoginWayContract.Presenter

    override fun getLayoutId(): Int {
        return R.layout.activity_login_way
    }

    override fun initData() {
        // The page name "recommend_wechat" is the same one used in every login_result event this
        // screen sends.
        trackPage("login", "recommend_wechat")
        setupUserNotice()
        fl_login_logo.bind(GlobalConstants.updateRequired)
    }

    override fun initView() {
        // Both tracking events fire before the consent check in loginWithWechat, so they are sent
        // even when the box is unchecked.
        tv_wechat_login.setOnClickListener {
            SensorsEventHelper.createSensorEvent("UserLoginConfirm")
                    .addString("login_ways", "wechat_authorization")
                    .track()
            trackEvent("click_wechat")
            loginWithWechat()
        }
        tv_phone_login.setOnClickListener {
            trackEvent("select_phone_login")
            // LauncherActivity is started without finishing this screen, so back returns here.
            startActivity(Intent(this, LauncherActivity::class.java))
        }
        initOneTap()
    }


    private fun setupUserNotice() {
        val userNotice = SpannableStringBuilder()
        userNotice.append(getString(R.string.launch_user_notice))
        // Offsets 7–15 and 16–22 are fixed positions in R.string.launch_user_notice, so rewording
        // that string moves the links. Each link also records its own tracking event before
        // opening the bundled HTML page.
        userNotice.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                trackEvent("show_service_protocol")
                WebActivityHelper.launch("file:///android_asset/userDeal.html", this@LoginWayActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@LoginWayActivity, R.color.sub_font)
            }
        }, 7, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        userNotice.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                trackEvent("show_privacy_policy")
                WebActivityHelper.launch("file:///android_asset/privacyPolicy.html", this@LoginWayActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@LoginWayActivity, R.color.sub_font)
            }
        }, 16, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        tv_user_notice.text = userNotice
        // LinkMovementMethod lets the ClickableSpans receive taps; the transparent highlight hides
        // the color shown on press.
        tv_user_notice.movementMethod = LinkMovementMethod.getInstance()
        tv_user_notice.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request code 1 is acted on. A PhoneAuthActivity.Result.code result
        // shows a short toast, and any other result is ignored.
        if (resultCode == RESULT_OK) {
            // request code 1: mobile verification started after a wechat login
            if (requestCode == 1) {
                // The code is null when data is null; OneTapHelper.login receives it together with
                // this screen's tracking labels.
                OneTapHelper.login(
                    this,
                    data?.getCode(),
                    "login",
                    "recommend_wechat",
                    object : OneTapLoginResultCallBack {
                        override fun onResult(
                            user: User,
                            hasChildren: Boolean
                        ) {
                            // hasChildren decides the destination: true goes to the main screen, false
                            // goes to child info entry. The tracked is_login value (1 or 0)
                            // mirrors this choice.
                            if (hasChildren) {
                                SensorsEventHelper.createSensorEvent("LoginSuccess")
                                    .addString(
                                        "login_ways",
                                        "wechat_authorization"
                                    )
                                    .addNumber("is_login", 1)
                                    .track()
                                MainActivity.start(this@LoginWayActivity)
                            } else {
                                SensorsEventHelper.createSensorEvent("LoginSuccess")
                                    .addString(
                                        "login_ways",
                                        "wechat_authorization"
                                    )
                                    .addNumber("is_login", 0)
                                    .track()
                                SubmitChildInfoActivity.launch(this@LoginWayActivity)
                            }
                        }
                    })
            }
        } else if (resultCode == PhoneAuthActivity.Result.code) {
            Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show()
        }
    }



    override fun onDestroy() {
        loginDisposable?.dispose()
        loginDisposable = null
        super.onDestroy()
    }

    private fun initOneTap() {
        OneTapHelper.registerOneKeyBindUI()
    }

    private fun loginWithWechat() {
        // With the consent box unchecked, no loading indicator is shown; only the toast appears
        // and nothing else runs.
        if (cb_user_notice.isChecked) {
            setLoading(true)
            loginDisposable?.dispose()
            // Single.create bridges the callback: the first value emitted wins, and later
            // onSuccess calls on the same emitter are ignored. Failures that loginWechat reports
            // arrive as Left inside the success value.
            loginDisposable = Single.create<Either<Throwable, MaybeAuthenticationResult>> { emitter ->
                loginWechat { emitter.onSuccess(it) }
            }.subscribe({ handleAuthResult(it) }, {
                setLoading(false)
                SproutLog.e("RussellWechatLogin", "error", it)
            })
        } else {
            Toast.makeText(
                context,
                "请勾选同意《服务使用协议》、《隐私政策》后登录",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Runs on the UI thread because it touches the loading view and starts activities. Left goes
    // to onError, Success goes to handleAccessToken, and VerifyMobile opens mobile verification
    // with request code 1.
    private fun handleAuthResult(result: Either<Throwable, MaybeAuthenticationResult>) = runOnUiThread {
        setLoading(false)
        when (result) {
            is Left -> onError(result.value)
            is Right -> {
                when (val right = result.value) {
                    is MaybeAuthenticationResult.Success -> {
                        handleAccessToken(right.result.accessToken)
                    }
                    is MaybeAuthenticationResult.VerifyMobile -> {
                        startActivityForResult(right.toNavigationIntent(this, "wechat"), 1)
                    }
                }
            }
        }
    }

    // A null or empty token is rejected with the send_back toast. A non-empty one is stored
    // through UserManager.setToken before presenter.checkLoginWay runs.
    private fun handleAccessToken(accessToken: String?) {
        if (!accessToken.isNullOrEmpty()) {
            UserManager.setToken(accessToken)
            presenter.checkLoginWay()
        } else {
            ToastUtil.showShort(context, context.getString(R.string.send_back))
        }

    }

    // Every failure is tracked with result "0" and login_channel "1", logged, and reported to
    // CrashManager before a toast is chosen.
    fun onError(e: Throwable) {
        trackEventWithMap("login_result", mapOf(
            "category" to "login",
            "page_name" to "recommend_wechat",
            "login_channel" to "1",
            "result" to "0"
        ))
        SproutLog.e("RussellWechatError", "login wechat error", e)
        CrashManager.reportException(IllegalStateException("login wechat error", e))
        // innerException and top are computed the same way: the rootCause of a ProcessorException,
        // or e itself. A root of LoginCancelled shows the cancel toast, and a root of
        // WechatNotInstalledException asks the user to install WeChat. Anything else shows the
        // library message or the generic failure string.
        val innerException = (e as? ProcessorException)?.let(::rootCause) ?: e
        if (innerException is LoginCancelled) {
            ToastUtil.showShortResource(this, R.string.login_register_cancel_login)
        } else {
            val top = (e as? ProcessorException)?.let(::rootCause) ?: e
            if (top is WechatNotInstalledException) {
                ToastUtil.showShortResource(this, R.string.please_install_wechat_client)
            } else {
                val message =
                    e.russellExceptionMessage(this) ?: getString(R.string.login_register_failed_to_login)
                ToastUtil.showShort(this, message)
            }
        }
    }

    // Implements LoginWayContract.View; each method forwards to an action on the activity.
    inner class LoginWayView : LoginWayContract.View {
        override lateinit var presenter: LoginWayContract.Presenter

        override fun goToHome() {
            MainActivity.start(this@LoginWayActivity)
        }

        override fun showChildInfoPage() {
            SubmitChildInfoActivity.launch(this@LoginWayActivity)
        }

        /**
         * child_registered is added only when result is "1"; failure events carry the other four
         * keys.
         */
        override fun trackLoginEvent(result: String, loginChannel: String, childRegistered: String) {
            if(result == "1") {
                trackEventWithMap("login_result", mapOf(
                    "category" to "login",
                    "page_name" to "recommend_wechat",
                    "login_channel" to loginChannel,
                    "child_registered" to childRegistered,
                    "result" to "1"
                ))
            } else {
                trackEventWithMap("login_result", mapOf(
                    "category" to "login",
                    "page_name" to "recommend_wechat",
                    "login_channel" to loginChannel,
                    "result" to result
                ))
            }
        }

        override fun showErrorMessage(msg: String) {
            ToastUtil.showShort(context, msg)
        }

        override fun setLoading(flag: Boolean) {
            this@LoginWayActivity.setLoading(flag)
        }
    }
}


const val DEFAULT_LOGIN_WAY = "1"
