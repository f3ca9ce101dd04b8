package com.liulishuo.russell.ui

import android.content.Context
import android.content.Intent
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthContextPrelude
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.Descriptor
import com.liulishuo.russell.StepProcessor
import com.liulishuo.russell.decorateAuthContext
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.russell.ui.real_name.Login
import com.liulishuo.russell.ui.real_name.NavigationActivity
import com.liulishuo.russell.ui.real_name.putAuthenticationResult
import io.reactivex.Single

/** Makes [env] the AuthEnv of the login screens ([NavigationActivity] and the one-tap page). */
fun setAuthEnv(login: Login, env: AuthEnv) {
    NavigationActivity.env = env
}

/**
 * The step that turns a finished login into the result intent of the login screens. By default the
 * intent carries the result as read by
 * [com.liulishuo.russell.ui.real_name.authenticationResult]; [withResultTransform] replaces it.
 */
val transformIntent: StepProcessor<AuthenticationResult, Intent> = object : StepProcessor<AuthenticationResult, Intent>() {
    override val descriptor: Descriptor = object : Descriptor {
        override fun toString(): String = "Processor for the result intent"
    }

    override fun AuthContext.invoke(
        input: AuthenticationResult,
        android: Context,
        callback: (Either<Throwable, Intent>) -> Unit
    ): () -> Unit {
        callback(Right(Intent().putAuthenticationResult(input)))
        return emptyDisposable()
    }
}

/** Builds the result intent of the login screens with [transform] instead of [transformIntent]. */
fun withResultTransform(
    prelude: AuthContextPrelude,
    transform: Context.(AuthenticationResult) -> Single<Intent>
): AuthContextPrelude = decorateAuthContext(prelude) { fork, _ ->
    fork { replaceStep(transformIntent, singleStep("result transform", transform)) }
}

/** A step that runs [block]'s Single; disposing the step disposes it. */
internal fun <T, R : Any> singleStep(name: String, block: Context.(T) -> Single<R>): StepProcessor<T, R> =
    object : StepProcessor<T, R>() {
        override val descriptor: Descriptor = object : Descriptor {
            override fun toString(): String = "Processor for $name"
        }

        override fun AuthContext.invoke(input: T, android: Context, callback: (Either<Throwable, R>) -> Unit): () -> Unit {
            val disposable = try {
                android.block(input).subscribe({ callback(Right(it)) }, { callback(Left(it)) })
            } catch (e: Throwable) {
                callback(Left(e))
                return emptyDisposable()
            }
            return { disposable.dispose() }
        }
    }
