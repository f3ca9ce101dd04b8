/*
 * Collects a phone number, gates the send button on it, and asks the server for an SMS
 * verification code before handing the result to VerifyCodeActivity. initData builds a presenter
 * whose request lambda lazily creates the Geetest binding, and the code-request button feeds the
 * assembled number to that presenter. Cleanup for both the presenter and the binding is registered
 * in compositeSubscription, which onDestroy unsubscribes. The chosen country code is saved to
 * shared preferences and restored the next time the picker is set up.
 */
package com.liulishuo.sprout.phoneRegister

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.geetest.sdk.Bind.O000000o
import com.liulishuo.brick.model.NameValueString
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.requestVerificationCode
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.sprout.R
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.setOnSingleClickListener
import com.liulishuo.sprout.utils.sharedPreferences
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_phone_num.*
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class RequestCodeActivity : PhoneLoginActivity(), AuthEnv by SproutLogin, RxJava1Api {

    /**
     * Collects every teardown action so that one unsubscribe in onDestroy releases the presenter
     * and the Geetest binding together.
     */
    private val compositeSubscription: CompositeSubscription by lazy { CompositeSubscription() }
    private var phoneNumber = ""

    /**
     * Built on first use, which is when the request lambda runs, and not at startup. NONE skips
     * locking, so the first access must happen on a single thread.
     */
    private val gt3GeetestUtilsBind by lazy(LazyThreadSafetyMode.NONE) {
        // Registers the binding's cancel and removeCallback calls so that they run when the
        // activity is destroyed.
        GT3GeetestUtilsBind(this).also { GT3BindInstance ->
            addSubscription(
                Subscriptions.create {
                    GT3BindInstance.cancelUtils()
                    GT3BindInstance.cancelAllTask()
                    GT3BindInstance.removeCallback()
                }
            )
        }.apply {
            // 仅在 PBAT00 / PBAM00 机型且系统为 API 27 时执行
            if ((Build.MODEL == "PBAT00" || Build.MODEL == "PBAM00") &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
            ) {
                O000000o.O000000o(applicationContext).O00000o0()
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        var instance: RequestCodeActivity? = null

        fun start(activity: Activity) {
            val intent = Intent(activity, RequestCodeActivity::class.java)
            // With CLEAR_TOP, if this activity is already in the task, the activities above it are
            // closed instead of a second copy being stacked.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
        }
    }

    override fun onCodeSent(next: RespondSMSWithoutCode) {
        SproutLog.d("RequestCodeActivity", "requestVerifyCodeSuccess:$next")

        val intent = Intent(this, VerifyCodeActivity::class.java)
        val bundle = Bundle()
        // VerifyCodeActivity reads the server response under this same key, so the two activities
        // must keep it in sync.
        bundle.putParcelable("key_next", next)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun addSubscription(subscription: Subscription?) {
        subscription?.let { compositeSubscription.add(it) }
    }

    override fun initData() {
        instance = this
        trackPage("login", "mobile", NameValueString("type", "0"))
        // The lambda gets its argument from the presenter and turns the verification-code request
        // into a Single that runs through the Geetest binding. Inside also, it is the new
        // presenter, whose dispose is scheduled for teardown.
        presenter = RequestCodePresenter(this, {
            requestVerificationCode()
                .invoke()
                .toSingle(
                    this@RequestCodeActivity,
                    gt3GeetestUtilsBind,
                    it
                )
        }).also { addSubscription(Subscriptions.create { it.dispose() }) }
    }

    private fun setupCountryPicker() {
        // Zero is the default for a missing preference, so on a first launch the picker keeps its
        // own default country.
        if (getCountryCode() != 0) {
            ccp.setCountryForPhoneCode(getCountryCode())
        }
        try {
            ccp.setTypeFace(ResourcesCompat.getFont(context, R.font.square_and_round))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        ccp.setDialogTypeFace(ResourcesCompat.getFont(context, R.font.square_and_round))
        ccp.textView_selectedCountry.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.dft
            )
        )
        ccp.findViewById<ImageView>(R.id.imageView_arrow)
            .setBackgroundResource(R.mipmap.icon_down_arrow)

        ccp.setOnCountryChangeListener {
            // Revalidates the current text, because switching into or out of +86 changes which
            // rule applies.
            updatePhoneInput(et_phone_num.text.toString())
        }
    }

    override fun initView() {

        setupCountryPicker()

        iv_back.setOnClickListener { onBackPressed() }
        et_phone_num.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updatePhoneInput(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        tv_verfiy_code.setOnSingleClickListener {
            trackEvent("click_code")

            // For example, "+86" and " 13812345678 " become "+8613812345678"; trim drops only
            // surrounding whitespace.
            phoneNumber = "${ccp.selectedCountryCodeWithPlus}${et_phone_num.text.toString().trim()}"
            presenter.requestCode(phoneNumber)
            // Saved as soon as the request is issued, whatever its outcome.
            storeCountryCode(ccp.selectedCountryCodeAsInt)
        }
    }

    override fun getLayoutId() = R.layout.activity_phone_num

    private fun updatePhoneInput(s: String) {
        if (ccp.selectedCountryCodeWithPlus == "+86") {
            // Typing "138123456789" cuts it to "13812345678". setText fires the watcher again with
            // 11 characters, so that second pass lands in the else branch.
            if (s.length > 11) {
                val cutNumber = s.substring(0, 11)
                et_phone_num.setText(cutNumber)
                et_phone_num.requestFocus()
                et_phone_num.setSelection(cutNumber.length)
                tv_verfiy_code.isEnabled = isValidPhoneNumber(cutNumber)
            } else {
                tv_verfiy_code.isEnabled = isValidPhoneNumber(s)
            }
        } else {
            // Outside +86, any non-empty text enables the button and no format is checked.
            tv_verfiy_code.isEnabled = s.isNotEmpty()
        }
    }

    fun isValidPhoneNumber(number: String): Boolean {
        // Requires 11 digits that start with 1, followed by a digit from 3 to 9. "13812345678"
        // passes; "12812345678" fails.
        val pattern =
            Pattern.compile("^1([3456789][0-9]|7[0678])\\d{8}$")
        val matcher = pattern.matcher(number)
        return matcher.matches()
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeSubscription.unsubscribe()
    }

    private fun storeCountryCode(countryCode: Int) {
        context.sharedPreferences().edit().putInt("country_code", countryCode).apply()
    }

    private fun getCountryCode(): Int {
        return context.sharedPreferences()
            .getInt("country_code", 0)
    }
}
