package com.liulishuo.russell.ui.real_name

import android.content.Context
import android.content.Intent
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthContextPrelude
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.Descriptor
import com.liulishuo.russell.MaybeAuthenticationResult
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.decorateAuthContext
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.russell.runOnMainLooper
import com.liulishuo.russell.ui.singleStep
import io.reactivex.Single
import java.io.Serializable

/*
 * What the app's screens use of the real-name (mobile number) screens: the intents that open them
 * and the results they hand back.
 */

private val resultKey: String = AuthenticationResult::class.java.canonicalName!!

/** Puts [result] where [authenticationResult] finds it. */
fun Intent.putAuthenticationResult(result: AuthenticationResult): Intent =
    putExtra(resultKey, HashMap(result.map) as Serializable)

/** The login a login screen handed back in its result intent, if any. */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun Intent.authenticationResult(): AuthenticationResult? =
    (getSerializableExtra(resultKey) as? Map<String, Any?>)?.let { AuthenticationResult(it) }

/** [authenticationResult] as a property, as some screens read it. */
val Intent.authenticationResult: AuthenticationResult?
    get() = authenticationResult()

/** [authenticationResult] under the name the one-tap page's callers use. */
fun Intent.toAuthenticationResult(): AuthenticationResult? = authenticationResult()

/** The access token of the login a login screen handed back, which the app logs in with. */
fun Intent.getCode(): String? = authenticationResult()?.accessToken

/**
 * Opens the screen that binds a mobile number to the account a WeChat (or other) login found;
 * [platform] names that login for tracking.
 */
fun MaybeAuthenticationResult.VerifyMobile.navigationIntent(context: Context, platform: String): Intent =
    NavigationActivity.verifyMobileIntent(context, this, platform)

/** [navigationIntent] under the name the launcher screens use. */
fun MaybeAuthenticationResult.VerifyMobile.toNavigationIntent(context: Context, platform: String): Intent =
    navigationIntent(context, platform)

/**
 * The step that decides which screen takes the phone number: it gets the library's own screen as an
 * intent and hands on the one to open, by default that same one; [withPhoneNumberIntent] replaces it.
 */
val phoneNumberIntent: StepProcessor<Intent, Intent> = object : StepProcessor<Intent, Intent>() {
    override val descriptor: Descriptor = object : Descriptor {
        override fun toString(): String = "Processor for the phone number screen"
    }

    override fun AuthContext.invoke(input: Intent, android: Context, callback: (Either<Throwable, Intent>) -> Unit): () -> Unit {
        callback(Right(input))
        return emptyDisposable()
    }
}

/**
 * Opens the screen that [intent] builds to take the phone number. The step registered before
 * (the real-name one: the one-tap page where one-tap is available, the library's own screen
 * otherwise) still chooses first; [intent] gets its choice, and a screen of the app's own that
 * [intent] gives instead carries that choice as [Intent.EXTRA_INTENT] to hand on to.
 */
fun withPhoneNumberIntent(
    prelude: AuthContextPrelude,
    intent: Context.(Intent) -> Single<Intent>
): AuthContextPrelude = decorateAuthContext(prelude) { fork, _ ->
    fork { context ->
        val chosen = swizzle(phoneNumberIntent)
        replaceStep(phoneNumberIntent, singleStep("phone number intent") { library: Intent ->
            Single.create<Intent> { emitter ->
                val cancel = with(chosen) {
                    context.invoke(library, this@singleStep) { result ->
                        when (result) {
                            is Left -> emitter.tryOnError(result.value)
                            is Right -> emitter.onSuccess(result.value)
                        }
                    }
                }
                emitter.setCancellable { cancel() }
            }.flatMap { screen ->
                intent(screen).map { if (it === screen) it else it.putExtra(Intent.EXTRA_INTENT, screen) }
            }
        })
    }
}

/**
 * Starts binding a mobile number to the account of [token]: [onIntent] gets the screen to start for
 * a result (which carries the token and the bound number), [onError] what went wrong, both on the
 * main thread. The returned action cancels.
 */
fun AuthContext.bindMobile(
    android: Context,
    token: String,
    onError: (Throwable) -> Unit,
    onIntent: (Intent) -> Unit
): () -> Unit = phoneNumberIntent.startFresh(NavigationActivity.bindMobileIntent(android, token), android) { result ->
    runOnMainLooper {
        when (result) {
            is Left -> onError(result.value)
            is Right -> onIntent(result.value.result)
        }
    }
}

/** [bindMobile] over [context], as a function. */
fun bindMobile(context: AuthContext): (Context, String, (Throwable) -> Unit, (Intent) -> Unit) -> () -> Unit =
    { android, token, onError, onIntent -> context.bindMobile(android, token, onError, onIntent) }

/**
 * The step that opens the other ways to log in (from the one-tap page): by default the library's
 * SMS login screen; the input tells whether the login may create an account.
 */
object LoginIntent : StepProcessor<Boolean, Intent>(), Descriptor {
    override val descriptor: Descriptor get() = this

    override fun AuthContext.invoke(input: Boolean, android: Context, callback: (Either<Throwable, Intent>) -> Unit): () -> Unit {
        callback(Right(NavigationActivity.loginIntent(android, input)))
        return emptyDisposable()
    }

    override fun toString(): String = "Processor for the login screen"
}
