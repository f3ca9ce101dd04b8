/*
 * Wraps an AuthContext so that configuration values, the network handle and every flow call are
 * answered by the wrapped context. The Swizzle behaviour comes from a separate instance, chosen
 * once when the wrapper is built, so later forks of source do not reach this wrapper.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.network.AuthNetwork

/**
 * Forwards every AuthContext member to source. Only Swizzle differs: it comes from source's fork()
 * when source is a Swizzle, otherwise from Swizzle.defaultInstance().
 */
class ForkSwizzledAuthContext(
    private val source: AuthContext,
) : AuthContext, Swizzle by ((source as? Swizzle)?.fork() ?: Swizzle.defaultInstance()) {

    /**
     * Delegating to a property reference calls source's getter on every read, so a value that
     * changes in source shows through here; the same holds for each delegated property below.
     */
    override val prelude: AuthContextPrelude by source::prelude
    override val appIdKind: AppIdKind by source::appIdKind
    override val baseURL: String by source::baseURL
    override val clientPlatform: String by source::clientPlatform
    override val poolId: String by source::poolId
    /**
     * Recomputed on each read from source and the receiver Context, not cached by this wrapper.
     */
    override val Context.deviceId: String
        get() = AuthEnvs.deviceId(source, this)
    override val network: AuthNetwork by source::network

    override fun Context.withToken(
        accessToken: String,
        refreshToken: String,
        expiresAtSec: Long,
        callback: (Either<Throwable, AuthenticationResult>, Boolean) -> Unit
    ): () -> Unit {
        // with(source) brings source's member extensions into scope, so source's own withToken
        // runs; this@withToken keeps the caller's Context as receiver, and the returned cancel
        // function comes back unchanged.
        return with(source) { this@withToken.withToken(accessToken, refreshToken, expiresAtSec, callback) }
    }

    override fun Context.renew(
        accessToken: String,
        refreshToken: String,
        callback: (Either<Throwable, AuthenticationResult>) -> Unit,
    ): () -> Unit {
        // Dispatches the same way as withToken: source performs the renewal, and its cancel
        // function is passed through as is.
        return with(source) { this@renew.renew(accessToken, refreshToken, callback) }
    }

    override fun <A : WithProcessor<A, B>, B> A.process(upstream: List<Descriptor>,
                                                         android: Context,
                                                         callback: (Either<Throwable, ProcessorSuccess<B>>) -> Unit): () -> Unit {
        // Like both overloads below, this keeps the processor as receiver and hands the arguments
        // and callback to source untouched.
        return with(source) { this@process.process(upstream, android, callback) }
    }

    override fun <T, R> ((ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit).process(
        input: T,
        android: Context,
        callback: (Either<Throwable, R>) -> Unit
    ): () -> Unit {
        // The callback here receives the bare result R, while startFresh below delivers the whole
        // ProcessorSuccess; source decides how each is produced.
        return with(source) { this@process.process(input, android, callback) }
    }

    override fun <T, R> ((ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit).startFresh(
        input: T,
        android: Context,
        callback: (Either<Throwable, ProcessorSuccess<R>>) -> Unit
    ): () -> Unit {
        // Forwards to source with the same receiver and arguments and returns source's cancel
        // function.
        return with(source) { this@startFresh.startFresh(input, android, callback) }
    }
}
