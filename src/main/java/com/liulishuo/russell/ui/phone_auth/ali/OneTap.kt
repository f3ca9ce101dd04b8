package com.liulishuo.russell.ui.phone_auth.ali

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import androidx.annotation.Keep
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthResponse
import com.liulishuo.russell.AuthenticationOrThrow
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.Descriptor
import com.liulishuo.russell.OneTapProvider
import com.liulishuo.russell.Processor
import com.liulishuo.russell.Russell
import com.liulishuo.russell.RussellRequest
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.compose
import com.liulishuo.russell.createRussellRequest
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.post
import com.liulishuo.russell.toOneTapParams
import com.liulishuo.russell.toProcessor
import com.liulishuo.russell.ui.EnvTracker
import com.liulishuo.russell.ui.TrackerImpl
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/*
 * The carrier one-tap login: the number the SIM reports, a token for it from the one-tap SDK, and
 * the server's login with that token.
 */

/** The clicks of the one-tap page the app's layouts may offer besides the one-tap button. */
interface PhoneAuthTracker {
    fun onClickSwitchHyperlink()
    fun onClickQqButton()
    fun onClickWechatButton()
    fun onClickWeiboButton()
    fun onClickHuaweiButton()
    fun onClickEmailButton()

    /** Any other login way; not tracked on its own unless a page says so. */
    fun onOtherLoginClick() {}
}

/** The environment of the one-tap page's events; kept across the page's restarts. */
val phoneAuthTracker: EnvTracker = TrackerImpl().apply { setCategory("phone_auth") }

/** What the one-tap page shows before login: the masked number, its carrier and its terms. */
data class LoginPhoneInfo(
    val maskedPhoneNumber: String,
    val ispName: String,
    val protocolName: String,
    val protocolUrl: String
)

/**
 * The one-tap SDK's token for the SIM's number: [token] and [processId] of the Geetest one-tap
 * session, and [authCode], the authcode some carriers add.
 */
data class TokenRet(val token: String, val processId: String, val authCode: String?)

/** The carrier one-tap SDK (Geetest OneLogin) offers no number here. */
class OneTapUnavailableException : Exception("Carrier one-tap login is not available")

/**
 * Reads the SIM's number and gets one-tap tokens through the one-tap SDK. The OneLogin SDK in this
 * build offers no number or token, so both answers are [OneTapUnavailableException] and the screens
 * fall back to the other login ways.
 */
object LoginPhoneInfoStore {
    /** When the number was last asked for, in [now]'s clock. */
    val lastFetchTime: BehaviorSubject<Long> = BehaviorSubject.create()

    /** The number and its carrier, asked for once [appSubject] (the permissions) is ready. */
    fun fetchLoginInfo(activity: Activity, tracker: EnvTracker, appSubject: Single<Unit>): Single<LoginPhoneInfo> =
        appSubject
            .doOnSuccess { lastFetchTime.onNext(now()) }
            .flatMap { Single.error<LoginPhoneInfo>(OneTapUnavailableException()) }
            .doOnError { tracker.onAction("fetch_login_info_failed", mapOf("reason" to it.toString())) }

    /** A one-tap token for the number. */
    fun fetchToken(activity: Activity): Single<TokenRet> = Single.error(OneTapUnavailableException())
}

/** The clock of the one-tap page's durations, in milliseconds. */
fun now(): Long = System.currentTimeMillis()

/** Tells [block] the outcome of each run and how long it took (in milliseconds). */
fun <T> Single<T>.measured(block: (T?, Throwable?, Long) -> Unit): Single<T> = Single.defer {
    val start = now()
    this.doOnSuccess { block(it, null, now() - start) }
        .doOnError { block(null, it, now() - start) }
}

/** Appends [text] spanned with [what], as [SpannableStringBuilder.append] with a span does. */
fun SpannableStringBuilder.appendSpan(text: CharSequence, what: Any, flags: Int): SpannableStringBuilder =
    append(text, what, flags)

/**
 * The server's login with a Geetest one-tap token: the tokens of the number's account.
 */
@Keep
data class InitiateAuthGeetestOneTap(
    val token: String,
    val processId: String,
    val authCode: String?,
    val isSignup: Boolean
) {
    @Keep
    class Params(val oneTapParams: Map<String, Any>, base: RussellRequest) : RussellRequest.Impl(base) {
        val authFlow = "ONETAP"
    }

    /** Sends the token to initiate_auth. */
    object Step : StepProcessor<InitiateAuthGeetestOneTap, AuthResponse>(), Descriptor {
        override val descriptor: Descriptor get() = this

        override fun AuthContext.invoke(
            input: InitiateAuthGeetestOneTap,
            android: Context,
            callback: (Either<Throwable, AuthResponse>) -> Unit
        ): () -> Unit = post(
            Russell.Api.initiateAuth,
            emptyMap(),
            Params(
                OneTapProvider.Geetest(input.token, input.processId, input.authCode).toOneTapParams(),
                createRussellRequest(input.isSignup, android)
            ),
            android,
            callback
        )

        override fun toString(): String = "Processor for the one-tap login"
    }

    companion object : Processor<InitiateAuthGeetestOneTap, AuthenticationResult>
    by Step.toProcessor().compose(AuthenticationOrThrow)
}
