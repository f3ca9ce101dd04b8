package com.liulishuo.russell.api.predef

import android.content.Context

import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.BindOAuthCode
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

/**
 * Edits the stored constants in place and then persists them, so the block must mutate the
 * receiver for changes to be saved.
 */
fun updateConstants(block: PredefConstants.() -> Unit) = with(PredefStorage) {
    val current = constants
    current.block()
    current.storeConstants()
}

// Combines this AuthContext and the given storage into a PredefApi.
fun AuthContext.predef(storage: PredefStorage = PredefStorage.defaultStorage()): PredefApi =
        object : AuthContext by this, PredefApi, PredefStorage by storage {}

@JvmOverloads
fun bindWechat(
        token: String,
        code: String,
        isSignup: Boolean,
        context: AuthContext,
        android: Context,
        predef: PredefStorage = PredefStorage.defaultStorage(),
        callback: (Either<Throwable, BindOAuthCode.Response>) -> Unit
): () -> Unit = CompositeDisposable().apply {
    // A missing WeChat appId is reported through the callback as Left instead of being thrown.
    val appId: Either<Throwable, String> = try {
        Right(requireNotNull(predef.constants.wechat.appId) { "Could not get wechat appid" })
    } catch (e: Throwable) {
        Left(e)
    }
    // On Left no request starts, so the returned disposer has nothing to release.
    when (appId) {
        is Left -> callback(Left(appId.value))
        is Right -> {
            val data = BindOAuthCode("WECHAT", appId.value, code, token, isSignup)
            // Registering the request lets the returned function dispose it.
            add(context.startFresh(BindOAuthCode, data, android) { result ->
                callback(
                        when (result) {
                            is Right -> Right(result.value.value)
                            is Left -> result
                        }
                )
            })
        }
    }
}
