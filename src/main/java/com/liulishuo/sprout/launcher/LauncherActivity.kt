/*
 * Offers three sign-in paths: an SMS code for a typed phone number, one-tap login through an
 * activity opened for request code 1001, and WeChat through loginWechat. Each path hands its phone
 * number, token or auth result to the LauncherPresenter built in init. The presenter answers
 * through the inner LauncherView to show toasts, track results and route to the main screen,
 * child-info entry or CreateLearnPlanActivity. The presenter and the GT3GeetestUtilsBind helper
 * share compositeSubscription, which onDestroy unsubscribes along with the WeChat disposable and
 * the one-tap callback kept on SproutApplication. Results of launched screens return through
 * onActivityResult.
 */
package com.liulishuo.sprout.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.geetest.onelogin.OneLoginHelper
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.geetest.sdk.Bind.O000000o
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.Swizzle
import com.liulishuo.russell.api.predef.PredefApi
import com.liulishuo.russell.api.rxjava2.RxJava2Api
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.requestVerificationCode
import com.liulishuo.russell.unwrap
import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthActivity
import com.liulishuo.russell.ui.phone_auth.ali.aliOneTapLoginWithDelay
import com.liulishuo.russell.ui.phone_auth.ali.asIntentWithContext
import com.liulishuo.russell.ui.real_name.authenticationResult
import com.liulishuo.russell.ui.real_name.toNavigationIntent
import com.liulishuo.russell.wechat.WechatNotInstalledException
import com.liulishuo.sprout.CrashManager
import com.liulishuo.sprout.DefaultUmsSetter
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.homepage.MainActivity
import com.liulishuo.sprout.phoneRegister.VerifyCodeActivity
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.russell.russellExceptionMessage
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.submitChildInfo.SubmitChildInfoActivity
import com.liulishuo.sprout.utils.DensityUtil
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.isPreviewBuild
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.utils.setMargins
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.sprout.wxapi.ShareHelper
import com.liulishuo.ums.UmsEvent

import io.reactivex.disposables.Disposable

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_launcher.*

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

/**
 * Interface members come from delegation: AuthEnv calls go to the shared SproutLogin, and
 * Swizzle calls go to an instance created for this activity.
 */
class LauncherActivity : BaseActivity(), AuthEnv by SproutLogin, Swizzle by Swizzle.create(),
        PredefApi, RxJava2Api {
    companion object {

        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, LauncherActivity::class.java))
        }
    }

    /**
     * Holds RxJava 1 subscriptions for the presenter and the GT3GeetestUtilsBind helper. onDestroy
     * unsubscribes it once, and anything added after that is unsubscribed immediately by
     * CompositeSubscription.
     */
    private val compositeSubscription: CompositeSubscription by lazy { CompositeSubscription() }
    val presenter: LauncherContract.Presenter
    /**
     * The result string that trackLoginEvent treats as a success; it matches the "1" the contract
     * documents.
     */
    private val successResult = "1"
    private var pendingToken = ""

    /**
     * Created on first access only and without locking, so it must only be touched from one
     * thread; the first access happens inside the presenter's verification-code lambda. Its
     * cancelUtils is registered in compositeSubscription, so onDestroy cancels it.
     */
    private val gt3GeetestUtilsBind by lazy(LazyThreadSafetyMode.NONE) {
        GT3GeetestUtilsBind(this).apply {
            addSubscription(Subscriptions.create { cancelUtils() })
            // The extra call runs only when Build.MODEL equals one of the two listed values and
            // the SDK level is exactly O_MR1 (27); all other devices skip it.
            if ((Build.MODEL == "PBAT00" || Build.MODEL == "PBAM00") && Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                O000000o.O000000o(applicationContext).O00000o0()
            }
        }
    }

    init {
        // The presenter gets the data source, the inner view, app schedulers, a DefaultUmsSetter,
        // and a lambda. The lambda runs requestVerificationCode through this activity and the
        // GT3GeetestUtilsBind helper for the argument the presenter supplies. Because this runs in
        // the constructor, the lazy helper is not created here, only when the lambda is invoked.
        presenter = LauncherPresenter(LauncherDataSource(this).resolve() as LauncherContract.DataSource,
                LauncherView().resolve() as LauncherContract.View, AppSchedulerProvider(), DefaultUmsSetter(),
                { requestVerificationCode().toSingle(this@LauncherActivity, gt3GeetestUtilsBind, it) }
        ).apply {
            // The presenter's dispose is wrapped as a Subscription, so unsubscribing
            // compositeSubscription in onDestroy also disposes the presenter.
            addSubscription(Subscriptions.create(this::dispose))
        }.resolve() as LauncherContract.Presenter
    }


    private fun addSubscription(subscription: Subscription?) {
        if (subscription == null) {
            return
        }
        compositeSubscription.add(subscription)
    }

    /**
     * Routes a user without a registered child. If UserManager already holds children, the
     * nickname is filled in and sent through presenter.submitChildrenInfo; otherwise the
     * child-info screen is opened.
     */
    fun goToRegisterPage(user: User) {
        SproutLog.i("LauncherActivity", "goToSubmitChileInfo")
        if (UserManager.children != null) {
            SproutLog.i("LauncherActivity", "register process A")
            UserManager.children?.apply {
                // The nickname is "llskid_" plus the last four characters of the login:
                // "user13812345678" gives "llskid_5678", and a login shorter than four characters
                // is used whole.
                nick = "llskid_${user.login.takeLast(4)}"
                presenter.submitChildrenInfo(this)
            }
        } else {
            SubmitChildInfoActivity.launch(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_launcher
    }

    /**
     * Tracks the login/home page view and builds the consent links; onActivityResult tracks the
     * same page again whenever a launched screen returns.
     */
    override fun initData() {
        SproutLog.i("LauncherActivity", "initData")
        trackPage("login", "home")
        setupUserNotice()
    }


    /**
     * Listeners and the one-tap callback are set before presenter.start. On preview builds the
     * presenter is never started, so only the views are set up.
     */
    override fun initView() {
        SproutLog.i("LauncherActivity", "initView")
        setupWechatVisibility()
        setupWeChatLogin()
        setupPhoneInput()
        setupOneTapLogin()
        registerOneTapCallBack()
        fl_launcher_login_logo.bind(GlobalConstants.updateRequired)
        if (!isPreviewBuild()) {
            presenter.start()
        }
    }

    private fun setupOneTapLogin() {
        // The one-tap path records both events and starts right away; unlike the verify-code
        // button, it does not go through runIfNoticeChecked.
        tv_ali_one_tap_login.setOnClickListener {
            trackEvent("select_one_key_login")
            SensorsEventHelper.createSensorEvent("UserLoginConfirm")
                    .addString("login_ways", "phone_onekey_login")
                    .track()
            startAliOneTapLogin()

        }
    }

    private fun setupPhoneInput() {
        setupCountryPicker()
        // Only onTextChanged does work. Every edit, including the truncating setText in
        // onPhoneNumChanged, re-runs validation.
        et_phone_num.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                //empty
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //empty
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onPhoneNumChanged(s.toString())
            }
        })
        // Stores the chosen country code as an Int before requesting, so the picker restores it on
        // the next launch. With +86 and "13812345678", the presenter receives "+8613812345678".
        tv_verfiy_code.setOnSingleClickListener {
            runIfNoticeChecked {
                val countryCode = ccp.selectedCountryCode
                saveCountryCode(Integer.valueOf(countryCode))
                presenter.requestVerifyCode(ccp.selectedCountryCodeWithPlus + et_phone_num.text.toString().trim())
            }
        }
    }


    /**
     * Runs action only when the consent box is checked. Otherwise it hides the soft keyboard,
     * shows a centered short toast, and drops action.
     */
    fun runIfNoticeChecked(action: () -> Unit) {
        if (cb_user_notice.isChecked) {
            action()
        } else {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(tv_user_notice.windowToken, 0)
            val toast = Toast.makeText(context, "\u8bf7\u52fe\u9009\u540c\u610f\u300a\u670d\u52a1\u4f7f\u7528\u534f\u8bae\u300b\u3001\u300a\u9690\u79c1\u653f\u7b56\u300b\u540e\u767b\u5f55", Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    private fun setupCountryPicker() {
        // 0 is the default when nothing was saved; in that case the picker keeps its own default
        // country.
        if (getCountryCode() != 0) {
            ccp.setCountryForPhoneCode(getCountryCode())
        }
        // A font that fails to load is logged and the picker keeps its default typeface; the
        // remaining setup still runs.
        try {
            ccp.setTypeFace(ResourcesCompat.getFont(context, R.font.square_and_round))
            ccp.setDialogTypeFace(ResourcesCompat.getFont(context, R.font.square_and_round))
        } catch (e: Exception) {
            SproutLog.e("LauncherActivity", "get font failed", e)
        }
        ccp.textView_selectedCountry.setTextColor(ContextCompat.getColor(context, R.color.dft))
        ccp.findViewById<ImageView>(R.id.imageView_arrow).setBackgroundResource(R.mipmap.icon_down_arrow)
        // Changing the country re-validates the current text, so switching to +86 with 12 digits
        // typed truncates them to 11.
        ccp.setOnCountryChangeListener {
            val countryCode = ccp.selectedCountryCodeWithPlus
            trackEvent("select_area_code", NameValueString("area_code", countryCode))
            onPhoneNumChanged(et_phone_num.text.toString())
        }
    }

    /**
     * For +86 the input is capped at 11 characters: pasting "138123456789" sets "13812345678",
     * puts the cursor at the end, and enables the button only if the pattern matches. The setText
     * call fires the watcher again with 11 characters, which takes the else branch. Other country
     * codes only need a non-empty input.
     */
    private fun onPhoneNumChanged(s: String) {
        if (ccp.selectedCountryCodeWithPlus == "+86") {
            if (s.length > 11) {
                s.substring(0, 11).let {
                    et_phone_num.setText(it)
                    et_phone_num.requestFocus()
                    et_phone_num.setSelection(11)
                    tv_verfiy_code.isEnabled = isValidPhone(it)
                }
            } else {
                tv_verfiy_code.isEnabled = isValidPhone(s)
            }
        } else {
            tv_verfiy_code.isEnabled = s.isNotEmpty()
        }
    }

    /**
     * Needs exactly 11 digits, starting with 1 and with a second digit from 3 to 9: "13812345678"
     * passes, while "12812345678" and "1381234567" fail.
     */
    private fun isValidPhone(s: String): Boolean {
        return Pattern.compile("^1([3456789][0-9]|7[0678])\\d{8}$").matcher(s).matches()
    }

    /**
     * Stored under "country_code"; getCountryCode reads it back, returning 0 when absent. apply
     * writes asynchronously.
     */
    fun saveCountryCode(value: Int) {
        context.sharedPreferences().edit().putInt("country_code", value).apply()
    }

    private fun getCountryCode(): Int {
        return context.sharedPreferences().getInt("country_code", 0)
    }

    /**
     * Releases the presenter and GT3GeetestUtilsBind subscriptions, the WeChat attempt, and the
     * application-wide one-tap callback, so SproutApplication no longer points at this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeSubscription.unsubscribe()
        wechatDisposable?.dispose()
        SproutApplication.instance.oneTapCallBack = null
    }

    /**
     * The callback is stored on the SproutApplication singleton and onDestroy sets it back to
     * null; whichever LauncherActivity registered last owns it.
     */
    private fun registerOneTapCallBack() {
        OneTapHelper.registerOneKeyBindUI()
        SproutApplication.instance.oneTapCallBack = object : OneTapLoginCallBack {
            override fun onChangeLoginWay() {
                trackOneKeyLogin("change_login_way")
            }

            override fun onWechatClick() {
                trackOneKeyLogin("click_wechat")
                SensorsEventHelper.createSensorEvent("UserLoginConfirm").addString("login_ways", "wechat_authorization").track()
                // Marks a WeChat login started from the one-tap screen. loginWithToken passes this
                // flag to the presenter, and onResume clears it.
                wechatLoginPending = true
            }

            override fun onAuthorizeClick() {
                trackOneKeyLogin("click_authorize_button")
                SensorsEventHelper.createSensorEvent("UserLoginConfirm").addString("login_ways", "phone_onekey_login").track()
            }

            override fun onError(error: Throwable) {
                this@LauncherActivity.onError(error)
            }

            override fun onWechatLoginSuccess(result: AuthenticationResult) {
                SproutLog.i("LauncherActivity", "onWechatLoginSuccess = $result")
                // A WeChat success inside the one-tap flow reuses the same token path as the
                // WeChat button.
                loginWithToken(result.accessToken)
            }
        }
    }

    /**
     * The event name is both a key and its value: "click_wechat" yields category=login,
     * page_name=one_key_login and click_wechat=click_wechat.
     */
    private fun trackOneKeyLogin(eventName: String) {
        val params: MutableMap<String, String> = HashMap()
        params["category"] = "login"
        params["page_name"] = "one_key_login"
        params[eventName] = eventName
        UmsHelper.trackAction(eventName, params)
    }

    //--------------------------One Tap Login--------------------------
    private var wechatLoginPending = false

    /**
     * Shows loading, registers OneLoginHelper, then waits for aliOneTapLoginWithDelay to emit the
     * launch intent. On success it hides loading and starts the intent for request code 1001 with
     * a bottom slide-in animation; an exception while starting is only logged. On failure it hides
     * loading and shows the one-tap failure toast. The Disposable goes to addDisposable.
     */
    private fun startAliOneTapLogin() {
        setLoading(true)
        OneLoginHelper.with().register(null, 5000)
        aliOneTapLoginWithDelay(asIntentWithContext(this), this).subscribe({
            try {
                SproutLog.i("LauncherActivity", "aliOneTapLogin start")
                setLoading(false)
                startActivityForResult(it, 1001)
                overridePendingTransition(R.anim.activity_slide_enter_bottom, R.anim.activity_do_nothing_and_exist)
            } catch (e: Exception) {
                SproutLog.i("LauncherActivity", "aliOneTapLogin error")
            }
        }, {
            SproutLog.i("LauncherActivity", "start PhoneAuthActivity failed; ${it}")
            setLoading(false)
            ToastUtil.showShort(this, getString(R.string.one_tap_login_failed))
        }).also { addDisposable(it) }
    }

    //--------------------------One Tap Login Done--------------------------

//region user notice
    private fun setupUserNotice() {
        // Offsets 7–15 and 16–22 are fixed positions in R.string.launch_user_notice, so rewording
        // that string moves both links. Each span drops the underline and uses the sub_font color.
        val spannable = SpannableStringBuilder()
        spannable.append(getString(R.string.launch_user_notice))
        spannable.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                WebActivityHelper.launch("file:///android_asset/userDeal.html", this@LauncherActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@LauncherActivity, R.color.sub_font)
            }
        }, 7, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        spannable.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                WebActivityHelper.launch("file:///android_asset/privacyPolicy.html", this@LauncherActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(this@LauncherActivity, R.color.sub_font)
            }
        }, 16, 22, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        // LinkMovementMethod lets the spans receive taps; the transparent highlight hides the
        // pressed color.
        tv_user_notice.text = spannable
        tv_user_notice.movementMethod = LinkMovementMethod.getInstance()
        tv_user_notice.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
    }

//endregion

    private fun setupWechatVisibility() {
        SproutLog.d("isWechatInstalled", ShareHelper.isWechatInstalled(this).toString())
        // Without WeChat, the WeChat entry is removed and the logo's top margin grows from 73 dp
        // to 120 dp, converted to pixels with dip2px.
        rl_wechat_login.visibility = when (ShareHelper.isWechatInstalled(this)) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        fl_launcher_login_logo.findViewById<View>(R.id.iv_login_logo2).setMargins(0,
                DensityUtil.dip2px(this, when (ShareHelper.isWechatInstalled(this)) {
                    true -> 73
                    false -> 120
                }), 0, 0)
    }

    private fun setupWeChatLogin() {
        iv_we_chat_login.setOnClickListener({
            clickWechat()
        })
    }

    var wechatDisposable: Disposable? = null
    fun clickWechat() {
        // Disposes any earlier attempt before starting, so a second tap replaces the first.
        // loginWechat reports through a callback whose Either becomes the Single's value. Only an
        // Rx error reaches the second handler, which just clears loading.
        wechatDisposable?.dispose()
        wechatDisposable = io.reactivex.Single.create<Either<Throwable, MaybeAuthenticationResult>> { emitter ->
            loginWechat { emitter.onSuccess(it) }
        }.subscribe({
            handleWechatResult(it)
        }, {
            setLoading(false)
        })
    }


    /**
     * Hops to the UI thread and clears loading, then branches: Left goes to onError, Success goes
     * to loginWithToken, and VerifyMobile opens mobile verification with request code 1, which
     * onActivityResult handles.
     */
    private fun handleWechatResult(either: Either<Throwable, MaybeAuthenticationResult>) = either.run<Either<Throwable, MaybeAuthenticationResult>, Unit> {
        runOnUiThread {
            setLoading(false)
            when (this) {
                is Left -> onError(value)
                is Right -> when (val maybe = value) {
                    is MaybeAuthenticationResult.Success -> loginWithToken(maybe.result.accessToken)
                    is MaybeAuthenticationResult.VerifyMobile -> startActivityForResult(maybe.toNavigationIntent(this@LauncherActivity, "wechat"), 1)
                }
            }
        }
    }

    /**
     * Shared by the WeChat button and the one-tap callback. Every call tracks a failed
     * login_result with login_channel "1" and reports to CrashManager before choosing a toast.
     */
    fun onError(e: Throwable) {
        trackEventWithMap("login_result", mapOf(
                "category" to "login",
                "page_name" to "home",
                "login_channel" to "1",
                "result" to "0"))
        SproutLog.e("RussellWechatError", "login wechat error", e)
        CrashManager.reportException(IllegalStateException("login wechat error", e))
        // A ProcessorException is unwrapped first. If it wraps LoginCancelled, the cancel toast
        // shows; if it wraps WechatNotInstalledException, the user is asked to install WeChat. Any
        // other error shows the library's message or the generic failure text.
        if (((e as? ProcessorException)?.unwrap() ?: e) is LoginCancelled) {
            ToastUtil.showShortResource(this, R.string.login_register_cancel_login)
        } else if (((e as? ProcessorException)?.unwrap() ?: e) is WechatNotInstalledException) {
            ToastUtil.showShortResource(this, R.string.please_install_wechat_client)
        } else {
            ToastUtil.showShort(this, e.russellExceptionMessage(this) ?: getString(R.string.login_register_failed_to_login))
        }
    }

    /**
     * A null or empty token shows the send_back toast and stops. Otherwise the token is stored in
     * UserManager, then presenter.onWechatAuthorized runs with the current wechatLoginPending
     * value as isOneKey.
     */
    private fun loginWithToken(accessToken: String?) {
        if (accessToken.isNullOrEmpty()) {
            ToastUtil.showShort(context, context.getString(R.string.send_back))
        } else {
            UserManager.setToken(accessToken!!)
            presenter.onWechatAuthorized(wechatLoginPending)
        }
    }

    /**
     * Every return tracks the page again and clears loading before branching on resultCode.
     * RESULT_OK is split by request code; the other branches compare the result code itself with
     * 1002 or PhoneAuthActivity.Result.code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        trackPage("login", "home")
        setLoading(false)
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                1001 -> {
                    SproutLog.i("LauncherActivity", "one key login success : ${data?.authenticationResult().toString()}")
                    // On one-tap success, the access token from the returned authentication result
                    // is handed to presenter.aliOneTapLogin.
                    presenter.aliOneTapLogin(data?.authenticationResult()?.accessToken!!)
                }
                1 -> {
                    SproutLog.i("LauncherActivity", "one key createView success : ${data?.authenticationResult().toString()}")
                    // Request code 1 is the mobile verification opened after WeChat. OneTapHelper
                    // resolves the user, and hasChildren chooses between the main screen and
                    // goToRegisterPage.
                    OneTapHelper.dealAuthenticationResult(this, data?.authenticationResult(), "login", "home", object : OneTapLoginResultCallBack {
                        override fun onResult(user: User, hasChildren: Boolean) {
                            if (hasChildren) {
                                MainActivity.start(this@LauncherActivity)
                            } else {
                                goToRegisterPage(user)
                            }
                        }
                    })
                }
            }
            // A result code of 1002 shows the one-tap entry again.
            1002 -> {
                tv_ali_one_tap_login.visibility = View.VISIBLE
            }
            PhoneAuthActivity.Result.code -> {
                SproutLog.i("LauncherActivity", "ali one tap login error : ${data?.authenticationResult().toString()}")
            }
        }
    }

    /**
     * The first resume after the one-tap WeChat button clears loading and resets the flag, so this
     * runs at most once per tap.
     */
    override fun onResume() {
        super.onResume()
        if (wechatLoginPending) {
            setLoading(false)
            wechatLoginPending = false
        }
    }

    fun useDefaultBehavior(): Boolean = false

    /** The last number a code was requested for, country code included (set by PhoneNumVerifyAction). */
    var storedPhone = ""

    /** Enables or disables the three login entries together: verify code, one-tap and WeChat. */
    fun setButtonsEnabled(enabled: Boolean) {
        tv_verfiy_code.isEnabled = enabled
        tv_ali_one_tap_login.isEnabled = enabled
        iv_we_chat_login.isEnabled = enabled
    }

    /**
     * Implements LauncherContract.View by forwarding each call to the activity; the presenter
     * field is lateinit and is not assigned in this class.
     */
    inner class LauncherView : LauncherContract.View {
        override lateinit var presenter: LauncherContract.Presenter

        /**
         * setLoading, showLoading and showOneKeyLoading all drive the same activity loading
         * indicator.
         */
        override fun setLoading(isLoading: Boolean) {
            this@LauncherActivity.setLoading(isLoading)
        }

        override fun showLoading(show: Boolean) {
            this@LauncherActivity.setLoading(show)
        }

        override fun showOneKeyLoading(show: Boolean) {
            this@LauncherActivity.setLoading(show)
        }

        override fun goToHome() {
            MainActivity.start(this@LauncherActivity)
        }

        /**
         * child_registered is sent only when result equals successResult "1"; other results carry
         * category, page, channel and result.
         */
        override fun trackLoginEvent(category: String, name: String, result: String, loginChannel: String, childRegistered: String) {
            if (result == successResult) {
                trackEventWithMap("login_result", mapOf(
                        "category" to category,
                        "page_name" to name,
                        "login_channel" to loginChannel,
                        "child_registered" to childRegistered,
                        "result" to result))
            } else {
                trackEventWithMap("login_result", mapOf(
                        "category" to category,
                        "page_name" to name,
                        "login_channel" to loginChannel,
                        "result" to result))
            }
        }

        override fun showChildInfoPage(user: User) {
            goToRegisterPage(user)
        }

        override fun showErrorMessage(msg: String) {
            ToastUtil.showShort(this@LauncherActivity, msg)
        }

        /**
         * The SMS response travels to VerifyCodeActivity as a Parcelable under "key_next"; this
         * screen stays open beneath it.
         */
        override fun onVerifyCodeSent(response: RespondSMSWithoutCode) {
            SproutLog.d("RequestCodeActivity", "requestVerifyCodeSuccess:$response")
            Intent(this@LauncherActivity, VerifyCodeActivity::class.java).also {
                val bundle = Bundle()
                bundle.putParcelable("key_next", response)
                it.putExtras(bundle)
                startActivity(it)
            }
        }

        override fun showToast(res: Int) {
            ToastUtil.showShortResource(this@LauncherActivity, res)
        }

        override fun onCheckLoginFailed() {
        }

        /**
         * After children are submitted, the user goes to CreateLearnPlanActivity, which shows its
         * loading video and routes by package level.
         */
        override fun onChildInfoSubmitted() {
            CreateLearnPlanActivity.start(this@LauncherActivity)
        }

        override fun finishLauncher() {
            finish()
        }
    }

}


const val REQUEST_CODE_WECHAT = 1001

const val REQUEST_CODE_PHONE = 1002

const val STATE_INITIAL = 1

const val STATE_SECOND = 2

const val STATE_THIRD = 3
