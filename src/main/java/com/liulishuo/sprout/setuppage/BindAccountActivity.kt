/*
 * Shows whether the signed-in user has WeChat and a phone number bound, and starts either binding
 * flow from its rows. Starting state comes from the cached user read in initData. After that, the
 * two flags decide which tracking value a click reports and, for WeChat, whether a bind starts at
 * all. The phone flow's handle is kept in a composite subscription that onDestroy clears. Its
 * result arrives through onActivityResult, which updates the label and stores the returned token
 * on the cached user. Errors from either flow appear as short toasts.
 */
package com.liulishuo.sprout.setuppage

import android.app.Activity
import android.content.Intent
import androidx.core.widget.TextViewCompat
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.peeled
import com.liulishuo.russell.ui.real_name.authenticationResult
import com.liulishuo.russell.ui.real_name.bindMobile
import com.liulishuo.sprout.R
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.BaseActivity
import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.russell.WechatHelper
import com.liulishuo.sprout.russell.WechatListener
import com.liulishuo.sprout.russell.russellExceptionMessage
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.setOnSingleClickListener
import kotlinx.android.synthetic.main.activity_bind_account.*
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class BindAccountActivity : BaseActivity() {
    /**
     * Set from the cached user and after a successful bind. When true, a WeChat click only tracks
     * and starts no new bind.
     */
    private var wechatBound: Boolean = false
    /**
     * Changes only the tracking value for phone clicks; the phone bind flow starts either way.
     */
    private var phoneBound: Boolean = false
    /**
     * Collects the handle of each phone bind flow started, so that onDestroy can release all of
     * them together.
     */
    private val bindPhoneSubscriptions = CompositeSubscription()

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_account
    }

    override fun initData() {
        super.initData()
        trackPage("setting","binding")
        // Blocks the main thread until the user source answers. With no user, the labels keep
        // their layout text and both flags stay false.
        UserManager.userMaybe.blockingGet()?.let {
            showBindStatus(it)
        }
    }

    override fun initView() {
        super.initView()
        iv_back.setOnClickListener {
            finish()
        }
        rl_bind_wechat.setOnSingleClickListener {
            if (wechatBound) {
                trackEventWithMap("click_bind_wechat", mapOf("createView" to "1"))
            } else {
                // only bind when user is not bind wechat
                trackEventWithMap("click_bind_wechat", mapOf("createView" to "0"))
                WechatHelper.bindWechat(this, object : WechatListener {
                    override fun onSuccess(user: User) {
                        // Only a returned user that carries WeChat bind data updates the label; a
                        // missing name shows as empty text.
                        user.bind?.wechat?.let { wechat ->
                            showWechatName(wechat.name ?: "")
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        // Codes other than these two show nothing, and the message is never used.
                        when (code) {
                            1110 -> ToastUtil.showShortResource(this@BindAccountActivity, R.string.wx_already_bind_by_other)
                            1112 -> ToastUtil.showShortResource(this@BindAccountActivity, R.string.user_already_bind_other_account)
                        }
                    }
                })
            }
        }

        rl_bind_phone.setOnSingleClickListener {
            if (phoneBound) {
                trackEventWithMap("click_bind_phone", mapOf("createView" to "1"))
            } else {
                trackEventWithMap("click_bind_phone", mapOf("createView" to "0"))
            }
            // Each click starts a new flow, even when a phone is already bound. The value returned
            // by bindMobile is wrapped, so clearing the composite runs it. A missing token is
            // passed as an empty string.
            bindPhoneSubscriptions.add(
            Subscriptions
                .create(
                    bindMobile(SproutLogin)
                        .invoke(
                            application,
                            Api.getToken() ?: "",
                            { onBindPhoneError(this@BindAccountActivity, it) },
                            { intent -> startActivityForResult(intent, REQ_BIND_PHONE) }
                        )
                )
            )
        }
    }

    override fun onDestroy() {
        // Runs the stored handles before the base class tears down.
        bindPhoneSubscriptions.clear()
        super.onDestroy()
    }

    private fun showBindStatus(user: User) {
        // Without bind data nothing changes, so both flags keep their false defaults.
        user.bind?.let {
            if (!it.mobile.isNullOrEmpty()) { // BindPhone status
                showPhoneNumber(it.mobile ?: "")
                phoneBound = true
            } else {
                tv_bind_phone.text = getString(R.string.go_for_bind)
                TextViewCompat.setTextAppearance(tv_bind_phone, R.style.Body2_hl)
                phoneBound = false
            }

            if (it.wechat != null) { // bindWechat status
                tv_bind_wechat.text = it.wechat?.name
                TextViewCompat.setTextAppearance(tv_bind_wechat, R.style.Body2_sub)
                wechatBound = true
            } else {
                tv_bind_wechat.text = getString(R.string.go_for_bind)
                TextViewCompat.setTextAppearance(tv_bind_wechat, R.style.Body2_hl)
                wechatBound = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so any returned data counts as a completed bind. The cached
        // user is given the new access token and saved back.
        if (requestCode == REQ_BIND_PHONE && data != null) {
            UserManager.userMaybe.blockingGet()?.let { user ->
                showPhoneNumber(data.authenticationResult()?.mobile ?: "")
                phoneBound = true
                user.token = data.authenticationResult()?.accessToken
                UserManager.setCurrentUser(user)
            }
        }
    }

    private fun showWechatName(name: String) {
        tv_bind_wechat.text = name
        TextViewCompat.setTextAppearance(tv_bind_wechat, R.style.Body2_sub)
        wechatBound = true
    }

    /**
     * Does not set phoneBound; callers set it themselves.
     */
    private fun showPhoneNumber(phone: String) {
        tv_bind_phone.text = phone.stripCountryCode() // strip CountryCode
        TextViewCompat.setTextAppearance(tv_bind_phone, R.style.Body2_sub)
    }

    private fun String.stripCountryCode(): String {
        // For example, "+86123" becomes "123"; a string without that prefix is returned unchanged.
        return if (startsWith("+86")) substring(3) else { this }
    }

    private fun onBindPhoneError(activity: Activity, ex: Throwable) {
        // A ProcessorException wraps the real cause, so it is unwrapped before the check for
        // cancellation.
        val e = (ex as? ProcessorException)?.peeled ?: ex
        when (e) {
            is LoginCancelled -> ToastUtil.showShortResource(activity, R.string.cancel_bind_phone)
            else -> {
                // The message lookup uses the original exception and falls back to the REST error
                // of the unwrapped one. If both are null, no toast appears.
                val errorMsg = ex.russellExceptionMessage(activity)
                    ?: RetrofitErrorHelper.getRestError((ex as? ProcessorException)?.peeled ?: ex).error
                errorMsg?.let { ToastUtil.showShort(activity, it) }
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the phone bind result.
         */
        private const val REQ_BIND_PHONE = 0x02
    }
}
