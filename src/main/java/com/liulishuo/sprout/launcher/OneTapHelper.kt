/*
 * Sets up the russell phone-auth screens and finishes logins from the access tokens they return.
 * registerLoginUI registers a builder for the one-tap login screen. That builder inflates a custom
 * layout, gates both one-tap and WeChat login on a consent checkbox, and relays clicks, errors and
 * WeChat results to a OneTapLoginCallBack. registerOneKeyBindUI restyles the default bind screen
 * and overrides only two of its hooks. When a token comes back, login stores it, fetches and saves
 * the user, records analytics and tells a OneTapLoginResultCallBack whether the user has children.
 */
package com.liulishuo.sprout.launcher

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.api.predef.PredefApi
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.ui.phone_auth.ali.PhoneAuthActivity
import com.liulishuo.russell.ui.phone_auth.ali.appendSpan
import com.liulishuo.russell.ui.phone_auth.ali.defaultRealNameUI
import com.liulishuo.russell.ui.real_name.Login
import com.liulishuo.russell.ui.real_name.navigationIntent
import com.liulishuo.russell.ui.real_name.toAuthenticationResult
import com.liulishuo.russell.ui.registerOneTapBindUI
import com.liulishuo.russell.ui.registerOneTapUI
import com.liulishuo.russell.ui.transformIntent
import com.liulishuo.sprout.DefaultUmsSetter
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.view.HotLogoView
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.sprout.wxapi.ShareHelper
import com.liulishuo.ums.UmsEvent
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Holds no state of its own; every function sits in the companion object and is called like a
 * static helper.
 */
class OneTapHelper {
    companion object {

        /**
         * Replaces each ClickableSpan in the text, in place, with a wrapper that forwards clicks
         * to the original span but draws in sub_font color with no underline. Other span types are
         * left alone, and the same instance is returned.
         */
        fun removeClickableUnderline(spannable: Spannable, context: Context): Spannable {
            val textLength = spannable.length
            // getSpans returns an array snapshot, so removing and adding spans inside the loop
            // does not change what is iterated, and the new spans are not visited again.
            spannable.getSpans(0, textLength, ClickableSpan::class.java).forEach { span ->
                val start = spannable.getSpanStart(span)
                val end = spannable.getSpanEnd(span)
                val spanFlag = spannable.getSpanFlags(span)
                spannable.removeSpan(span)

                val newSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        span.onClick(widget)
                    }

                    // There is no super call, so the default link color and underline of
                    // ClickableSpan are never applied; only these two settings take effect.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(context, R.color.sub_font)
                        ds.isUnderlineText = false
                    }
                }

                spannable.setSpan(newSpan, start, end, spanFlag)
            }

            return spannable
        }

        /**
         * Returns a cold Single, so no request is made until login subscribes to it.
         */
        private fun fetchCurrentUser(): Single<User> =
                Api.createNormalService(CommonApi::class.java).getUser()

        /**
         * Registers the bind-screen builder, whose receiver is used as a Context. It starts from
         * defaultRealNameUI, tweaks that UI's views, and then wraps it by delegation.
         */
        fun registerOneKeyBindUI() {
            Login.registerOneTapBindUI {
                val realNameUI = defaultRealNameUI()

                // Views missing from the default UI are skipped by the safe calls rather than
                // failing.
                realNameUI.phoneNumberView?.setTextColor(ContextCompat.getColor(this, R.color.dft_font))
                realNameUI.phoneNumberView?.typeface = ResourcesCompat.getFont(this, R.font.square_and_round)
                // A transparent highlight means tapping a link in the EULA text shows no colored
                // flash.
                realNameUI.eulaView?.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)
                realNameUI.eulaView?.setTextColor(ContextCompat.getColor(this, R.color.gray_7))

                // Every UI member that is not overridden below is delegated to realNameUI.
                object : PhoneAuthActivity.UI by realNameUI {
                    // Builds the EULA text from a fresh builder instead of the given one
                    override fun PhoneAuthActivity.eulaText(spannable: SpannableStringBuilder): Spannable {
                        // with(realNameUI) brings the default UI's extension into scope, so this
                        // calls the delegate's eulaText instead of recursing into this override.
                        return with(realNameUI) { this@eulaText.eulaText(SpannableStringBuilder()) }
                    }

                    override fun PhoneAuthActivity.onPostCreate() {
                        SproutLog.d("PhoneAuthActivity", "one key mobile createView page created")
                    }
                }
            }
        }

        /**
         * Only logs whether a token is present, never the token itself, and then hands off to
         * login. A null result passes a null token through.
         */
        @SuppressLint("CheckResult")
        fun dealAuthenticationResult(activity: Activity, result: AuthenticationResult?, category: String, name: String, loginCallBack: OneTapLoginResultCallBack) {
            SproutLog.i(activity.localClassName, "VerifyMobileWithoutCode.Step token received : ${result?.accessToken != null}")
            login(activity, result?.accessToken, category, name, loginCallBack)
        }

        /**
         * Finishes a login from the access token a russell screen returned (the mobile check
         * after a WeChat login, or one-tap): stores the token, fetches and saves the user, and
         * tells [loginCallBack] whether the user already has a child.
         */
        @SuppressLint("CheckResult")
        fun login(activity: Activity, accessToken: String?, category: String, name: String, loginCallBack: OneTapLoginResultCallBack) {
            UserManager.updateToken(accessToken)
            // The user arrives on the UI scheduler, and the subscription is not kept, hence the
            // CheckResult suppression. A failure is only logged, and loginCallBack is not called.
            fetchCurrentUser()
                    .observeOn(AppSchedulerProvider().ui())
                    .subscribe({ user ->
                        UserManager.saveUser(user)
                        DefaultUmsSetter().setUserId(user.id)
                        // If children is null, the user is still saved but nothing else happens:
                        // no preference write, no analytics and no callback.
                        user.children?.let {
                            val preferences = activity.sharedPreferences()
                            // The same last-login value is written in both branches below.
                            preferences.edit().putString("User_Last_Login_Way", "WeChat").apply()
                            // An empty list reports child_registered "0", is_login 0 and
                            // onResult(user, false). A non-empty list reports "1", 1 and true. The
                            // other event fields are identical.
                            if (it.isEmpty()) {
                                UmsEvent.trackEvent("login_result", mapOf(
                                        "category" to category,
                                        "page_name" to name,
                                        "login_channel" to "1",
                                        "child_registered" to "0",
                                        "result" to "1"
                                ))
                                SensorsEventHelper.createSensorEvent("LoginSuccess")
                                        .addString("login_ways", "wechat_authorization")
                                        .addNumber("is_login", 0)
                                        .track()
                                loginCallBack.onResult(user, false)
                            } else {
                                UmsEvent.trackEvent("login_result", mapOf(
                                        "category" to category,
                                        "page_name" to name,
                                        "login_channel" to "1",
                                        "child_registered" to "1",
                                        "result" to "1"
                                ))
                                SensorsEventHelper.createSensorEvent("LoginSuccess")
                                        .addString("login_ways", "wechat_authorization")
                                        .addNumber("is_login", 1)
                                        .track()
                                loginCallBack.onResult(user, true)
                            }
                        }
                    }, { t ->
                        SproutLog.i(activity.localClassName, "user fetch failed: ${t.message}")
                    })
        }

        /** The application registers its relay to the current login screen here. */
        fun setLoginCallBack(callBack: OneTapLoginCallBack) = registerLoginUI(callBack)

        /**
         * Registers the one-tap login screen builder. Inside it, this is the PhoneAuthActivity,
         * and tracker receives other-login clicks. The builder returns a UI.Default built on the
         * inflated layout.
         */
        fun registerLoginUI(callBack: OneTapLoginCallBack) {
            Login.registerOneTapUI { tracker ->
                val root = LayoutInflater.from(this).inflate(R.layout.activity_ali_one_tap_login, null)
                // Views are looked up nullably, but root and tvOneTap are forced non-null further
                // down. If the layout lacks tv_one_tap_login, building the UI throws.
                val tvNumber: TextView? = root?.findViewById(R.id.tv_phone_num)
                val tvOneTap: TextView? = root?.findViewById(R.id.tv_one_tap_login)
                val tvAgree: TextView? = root?.findViewById(R.id.tv_login_protocol)
                val llWechat: RelativeLayout? = root?.findViewById(R.id.ll_wechat)
                root?.findViewById<HotLogoView>(R.id.fl_ali_login_logo)?.bind(GlobalConstants.updateRequired)

                // The WeChat row appears only when WeChat is installed; otherwise it takes no
                // space.
                llWechat?.visibility = if (ShareHelper.isWechatInstalled(this)) View.VISIBLE else View.GONE
                // LinkMovementMethod is what makes the ClickableSpans in the agreement text
                // respond to taps.
                tvAgree?.movementMethod = LinkMovementMethod.getInstance()
                tvAgree?.highlightColor = ContextCompat.getColor(this, android.R.color.transparent)

                // The check is for a non-null children list, so even an empty list switches the
                // button to the learn-plan text.
                if (UserManager.children != null) {
                    tvOneTap?.text = getString(R.string.string_login_start_learn_plan)
                }

                setAutoFinish(false)

                // Combines SproutLogin's AuthEnv with PredefApi's defaults. It serves as the
                // receiver scope for loginWechat below.
                val authApi = object : AuthEnv by SproutLogin, PredefApi {}

                // Handles a third-party login result tagged with its platform name. Left reports
                // an error. Success converts the returned result to an intent and then to an
                // AuthenticationResult. VerifyMobile opens the mobile-verification screen.
                val platformCallback: (String, Either<Throwable, MaybeAuthenticationResult>) -> Unit = { platform, r ->
                    fun onError(t: Throwable) {
                        // Re-emits the error on the main thread, so callBack.onError runs on the
                        // UI thread whatever thread the SDK called back on.
                        Observable
                                .just(t)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    callBack.onError(t)
                                }
                    }

                    when (r) {
                        is Left -> onError(r.value)
                        is Right -> when (val it = r.value) {
                            is MaybeAuthenticationResult.Success -> {
                                // If the conversion fails, the error is reported. If the intent
                                // yields no authentication result, nothing is called back.
                                transformIntent.toSingle(it.result, this)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ intent ->
                                            intent.toAuthenticationResult()?.let { result ->
                                                callBack.onWechatLoginSuccess(result)
                                            }
                                        }, { t -> onError(t) })
                            }
                            is MaybeAuthenticationResult.VerifyMobile -> startActivityForResult(
                                    it.navigationIntent(
                                            this,
                                            platform
                                    ), 1
                            )
                        }
                    }
                }

                // Notifies the callback, sets result code 1002 and finishes. The exit animation is
                // set right after finish so that it applies to this close.
                root?.findViewById<View>(R.id.tv_change_login_way)?.setOnClickListener {
                    callBack.onChangeLoginWay()
                    setResult(1002)
                    finish()
                    overridePendingTransition(R.anim.activity_do_nothing_and_exist, R.anim.activity_slide_exit_bottom)
                }

                // WeChat login starts only once consent is checked; otherwise the user sees a
                // toast and nothing else happens.
                root?.findViewById<View>(R.id.iv_wechat)?.setOnClickListener {
                    fun toast() {
                        val toast = Toast.makeText(this, "请勾选同意《服务使用协议》、《隐私政策》后登录", Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }

                    // The checkbox is looked up on the activity at click time, not on root, so it
                    // must be present in the activity's content view by then.
                    val agreeProto = findViewById<CheckBox>(R.id.cb_user_notice)

                    if (!agreeProto.isChecked) {
                        toast()
                    } else {
                        callBack.onWechatClick()
                        // The callback and tracker are both notified before the WeChat login
                        // starts.
                        tracker.onOtherLoginClick()
                        with(authApi) {
                            // The label is needed because, inside with(authApi), this is authApi.
                            // loginWechat is called on the activity, and its result is routed
                            // through platformCallback as "wechat".
                            this@registerOneTapUI.loginWechat { platformCallback("wechat", it) }
                        }
                    }
                }

                // root!! and tvOneTap!! throw NullPointerException if inflation or lookup returned
                // null.
                object : PhoneAuthActivity.UI.Default(root!!, null, tvNumber, tvOneTap!!, null, tvAgree) {
                    override fun PhoneAuthActivity.onPostCreate() {
                        SproutLog.d("PhoneAuthActivity", "one key login page created")
                        UmsHelper.trackPage("one_key_login", "login", null)
                    }

                    /**
                     * Gates one-tap login on consent. When unchecked, it hides the keyboard, shows
                     * a centered toast and returns false without notifying callBack. When checked,
                     * it reports onAuthorizeClick and returns true.
                     */
                    override fun PhoneAuthActivity.isLoginEnabled(): Boolean {
                        fun toast() {
                            val inputService = this@registerOneTapUI.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            val agree = findViewById<TextView>(R.id.tv_user_notice)
                            // Soft input is hidden using tv_user_notice's window token, so that
                            // view must exist in the activity.
                            inputService.hideSoftInputFromWindow(agree.windowToken, 0)
                            val toast = Toast.makeText(this@registerOneTapUI, "请勾选同意《服务使用协议》、《隐私政策》后登录", Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        val agreeProto = findViewById<CheckBox>(R.id.cb_user_notice)
                        if (!agreeProto.isChecked) {
                            toast()
                            return false
                        }
                        callBack.onAuthorizeClick()
                        return true
                    }

                    override fun PhoneAuthActivity.onClickIspEulaItem(text: String, url: String) {
                        // Query string is left open by the SDK, so the flag is appended directly
                        val normalUrl = if ('?' == url.last()) {
                            "${url}fromsdk=true"
                        } else {
                            url
                        }
                        WebActivityHelper.launch(normalUrl, this@registerOneTapUI)
                    }

                    /**
                     * Appends the conjunction, the service-agreement link, a separator and the
                     * privacy-policy link to the builder the SDK passes in. Then it restyles the
                     * links, and that restyling also covers any ClickableSpan already in the
                     * incoming text.
                     */
                    override fun PhoneAuthActivity.eulaText(spannable: SpannableStringBuilder): Spannable {
                        return spannable
                                .append(getString(R.string.and))
                                .appendSpan(
                                        getString(R.string.service_usage_agreement),
                                        object : ClickableSpan() {
                                            override fun onClick(widget: View) {
                                                WebActivityHelper.launch(
                                                        "file:///android_asset/userDeal.html", this@registerOneTapUI
                                                )
                                            }
                                        },
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                .append(getString(R.string.slight_pause))
                                .appendSpan(
                                        getString(R.string.privacy_policy),
                                        object : ClickableSpan() {
                                            override fun onClick(widget: View) {
                                                WebActivityHelper.launch(
                                                        "file:///android_asset/privacyPolicy.html", this@registerOneTapUI
                                                )
                                            }
                                        },
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                ).let {
                                    // removeClickableUnderline mutates the builder in place, so
                                    // the returned value is the same builder, now with restyled
                                    // spans.
                                    removeClickableUnderline(it, this@registerOneTapUI)
                                }
                    }
                }
            }
        }
    }
}
