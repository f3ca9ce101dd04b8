package com.liulishuo.russell.ui.phone_auth.ali

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.liulishuo.russell.AuthContextPrelude
import com.liulishuo.russell.decorateAuthContext
import com.liulishuo.russell.ui.real_name.phoneNumberIntent
import com.liulishuo.russell.ui.singleStep
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/*
 * The one-tap page's default look and the ways into it.
 */

/** The default one-tap page; [phoneNumberView] and [eulaView] are there for restyling. */
open class RealNameUI(
    root: View,
    backButton: View?,
    val phoneNumberView: TextView?,
    loginButton: View,
    ispView: TextView?,
    val eulaView: TextView?
) : PhoneAuthActivity.UI.Default(root, backButton, phoneNumberView, loginButton, ispView, eulaView)

/** Builds the default one-tap page in code: the number, its carrier, the terms box and the button. */
fun PhoneAuthActivity.defaultRealNameUI(): RealNameUI {
    val pad = (resources.displayMetrics.density * 24).toInt()
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(pad, pad, pad, pad)
    }
    val number = TextView(this).apply { textSize = 24f }
    val isp = TextView(this)
    val eula = CheckBox(this)
    val login = Button(this).apply { text = "本机号码一键登录" }
    listOf<View>(number, isp, eula, login).forEach { root.addView(it) }
    return RealNameUI(root, null, number, login, isp, eula)
}

/** The page factory used when no other is registered for the intent's UI key. */
object DefaultView : (PhoneAuthActivity, PhoneAuthTracker) -> PhoneAuthActivity.UI {
    override fun invoke(activity: PhoneAuthActivity, tracker: PhoneAuthTracker): PhoneAuthActivity.UI =
        activity.defaultRealNameUI()
}

/**
 * The default answer to login clicks: each token is checked with the server, and a checked login
 * goes to [PhoneAuthActivity.tokenResults]. Back is blocked while a check runs; a failed one ends
 * the page with [PhoneAuthActivity.Result.code].
 */
fun PhoneAuthActivity.subscribeTokenStream(token: PhoneAuthActivity.Delegate.TokenStream): Disposable =
    token.flatMapSingle { ret -> verifyToken(ret).doOnSubscribe { isBackButtonEnabled = false } }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ tokenResults.onNext(it) }, {
            isBackButtonEnabled = true
            setResult(PhoneAuthActivity.Result.code, PhoneAuthActivity.Failure.failureIntent())
            finish()
        })

/** Builds the intent of the login one-tap page from what it shows. */
fun asIntentWithContext(context: Context): (LoginPhoneInfo) -> Intent = { info ->
    Intent(context, PhoneAuthActivity::class.java)
        .putExtra(PhoneAuthActivity.Key.uiKey, "loginPhoneAuthUI")
        .putExtra(PhoneAuthActivity.Key.maskedPhoneNumberKey, info.maskedPhoneNumber)
        .putExtra(PhoneAuthActivity.Key.ispNameKey, info.ispName)
        .putStringArrayListExtra(PhoneAuthActivity.Key.ispEulaKey, arrayListOf(info.protocolName, info.protocolUrl))
}

/**
 * Reads the SIM's number (after [delayMillis], so the SDK set up at start has time to get it) and
 * gives the intent of the one-tap page; fails when one-tap is not available.
 */
fun aliOneTapLoginWithDelay(
    toIntent: (LoginPhoneInfo) -> Intent,
    activity: Activity,
    delayMillis: Long = 0
): Single<Intent> =
    LoginPhoneInfoStore
        .fetchLoginInfo(activity, phoneAuthTracker, Single.timer(delayMillis, TimeUnit.MILLISECONDS).map { Unit })
        .map(toIntent)

/**
 * Takes the number for real-name binding through the one-tap page where one-tap is available, and
 * through the given screen otherwise.
 */
fun withRealName(prelude: AuthContextPrelude): AuthContextPrelude = decorateAuthContext(prelude) { fork, _ ->
    fork {
        replaceStep(phoneNumberIntent, singleStep("real name") { fallback: Intent ->
            val activity = this as? Activity
            if (activity == null) {
                Single.just(fallback)
            } else {
                LoginPhoneInfoStore.fetchLoginInfo(activity, phoneAuthTracker, Single.just(Unit))
                    .map { info -> asIntentWithContext(activity)(info).putExtra(PhoneAuthActivity.Key.uiKey, "realNamePhoneAuthUI") }
                    .onErrorReturn { fallback }
            }
        })
    }
}
