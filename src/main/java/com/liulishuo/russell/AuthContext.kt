package com.liulishuo.russell

import android.content.Context
import android.util.Log
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

/**
 * Every run method below passes the processor a context produced by prelude, so the adjustments
 * from prelude apply to each flow started here.
 */
interface AuthContext : AuthEnv {

    /**
     * Runs the processor of this action, with [upstream] as the descriptors
     * gathered so far. The context handed to the processor first goes
     * through [prelude].
     *
     * @return an action that cancels the run
     */
    fun <A : WithProcessor<A, B>, B> A.process(
        upstream: List<Descriptor>,
        android: Context,
        callback: (Either<Throwable, ProcessorSuccess<B>>) -> Unit
    ): () -> Unit = processor(
        ProcessorSuccess(upstream, this),
        this@AuthContext.prelude.run { this@AuthContext.prelude() },
        android,
        callback
    )

    /**
     * Runs this processor on [input] without upstream descriptors and hands
     * only the plain result to [callback].
     *
     * @return an action that cancels the run
     */
    fun <T, R> ((ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit).process(
        input: T,
        android: Context,
        callback: (Either<Throwable, R>) -> Unit
    ): () -> Unit {
        // Unwraps the processor's success into its result.
        val unwrapped: (Either<Throwable, ProcessorSuccess<R>>) -> Unit =
            {
                callback(
                    when (it) {
                        is Right -> Right(it.value.result)
                        is Left -> it
                    }
                )
            }
        // The prelude runs again on every call, so its result reflects the current settings rather
        // than one captured earlier.
        return this(
            ProcessorSuccess(emptyList(), input),
            prelude.run { this@AuthContext.prelude() },
            android,
            unwrapped
        )
    }

    /**
     * Renews the tokens; [callback] is run through [callbackExecutor].
     */
    fun Context.renew(
        accessToken: String,
        refreshToken: String,
        callback: (Either<Throwable, AuthenticationResult>) -> Unit
    ): () -> Unit = InitiateRefreshToken.toProcessor().compose(AuthenticationOrThrow).startFresh(
        input =
        InitiateRefreshToken(accessToken, refreshToken),
        android = this,
        callback = {
            callbackExecutor {
                // Only the result is kept, and the descriptors are dropped; a Left passes through
                // unchanged because its type fits either Either.
                callback(
                    when (it) {
                        is Right -> Right(it.value.result)
                        is Left -> it
                    }
                )
            }
        }
    )

    /**
     * Runs this processor on [input] without upstream descriptors.
     *
     * @return an action that cancels the run
     */
    fun <T, R> ((ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit).startFresh(
        input: T,
        android: Context,
        callback: (Either<Throwable, ProcessorSuccess<R>>) -> Unit
    ): () -> Unit =
        this(
            ProcessorSuccess(emptyList(), input),
            prelude.run { this@AuthContext.prelude() },
            android,
            callback
        )

    /**
     * Hands the given tokens straight to [callback] while [expiresAtSec] is
     * still ahead; otherwise renews them first. The Boolean passed to
     * [callback] tells whether a renewal took place.
     */
    fun Context.withToken(
        accessToken: String,
        refreshToken: String,
        expiresAtSec: Long,
        callback: (Either<Throwable, AuthenticationResult>, Boolean) -> Unit
    ): () -> Unit =
        if (expiresAtSec > (System.currentTimeMillis() / 1000)) {
            // Compares whole seconds, and equality counts as expired: if the current time is
            // 1000.9 s it becomes 1000, so expiresAtSec = 1000 renews and 1001 does not.
            callback(
                Right(
                    AuthenticationResult(
                        mapOf(
                            "accessToken" to accessToken,
                            "refreshToken" to refreshToken,
                            "expiresAtSec" to expiresAtSec.toString()
                        )
                    )
                ), false
            )
            // The callback has already run synchronously, so the returned cancel action has
            // nothing left to stop.
            emptyDisposable()
        } else {
            // The Boolean is true whenever a renewal was attempted, even if it ends in a Left.
            renew(accessToken, refreshToken) {
                callback(it, true)
            }
        }

    companion object {
        /**
         * This can be replaced at any time; by default it logs through Log.e.
         */
        var logger: (tag: String, msg: String) -> Unit = { tag, msg -> Log.e(tag, msg) }
        var logTag: String = ""
        const val devBaseUrl = "http://dev-account.auth.example"
        const val stagBaseUrl = "http://stag-account.auth.example"
        const val prodBaseUrl = "https://account.auth.example"
        /**
         * Only the dev and production URLs come out of this; the default prelude compares baseURL
         * with baseUrlFor(false).
         */
        fun baseUrlFor(dev: Boolean) = when (dev) {
            true -> devBaseUrl
            false -> prodBaseUrl
        }

        /**
         * Whether or not debug is enabled.
         */
        var debug: Boolean = false

    }
}
