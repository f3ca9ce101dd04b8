/*
 * Binds a WeChat account to the logged-in user, then reloads that user and reports the result
 * through a callback. russellBindWechat first reads the stored token and fails at once if there is
 * none. Otherwise it wraps the WeChat bind in an RxJava Single, chains a user fetch, and delivers
 * the result on the UI scheduler. It returns a function that disposes the subscription.
 * bindWechatJava adapts this callback and cancel function to ILoginPlugin's observer and
 * cancellable types.
 */
package com.liulishuo.sprout.russell

import android.content.Context

import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.BindOAuthCode
import com.liulishuo.russell.api.predef.PredefApi
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable
import com.liulishuo.sprout.User
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.share.LingoShare

import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * The object serves as the receiver of the with block below, so the bindWechat call there resolves
 * against these AuthEnv and PredefApi members.
 */
object RussellBindWechat : AuthEnv by SproutLogin, PredefApi {

    fun russellBindWechat(context: Context, isIntl: Boolean, callback: (Either<Throwable, User>) -> Unit): () -> Unit {
        val either: Either<Throwable, String> = try {
            val token = Api.getToken()
            // A null or blank token becomes a Left, so the callback fires synchronously and no
            // request is made.
            if (token.isNullOrBlank()) { throw IllegalArgumentException("user not logged in") }
            Right(token)
        } catch (e: Throwable) {
            Left(e)
        }
        return when (either) {
            is Left<Throwable> -> {
                callback(Either.left(either.value))
                // No work was started, so the caller gets a no-op cancel function.
                emptyDisposable()
            }
            is Right<String> -> {
                val token = either.value
                val single = Single.create<BindOAuthCode.Response> { sub: SingleEmitter<BindOAuthCode.Response> ->
                    val apiWechat = LingoShare.getInstance().getWXApi(context)
                    val cancel = with(RussellBindWechat) {
                        apiWechat.bindWechat(token, isIntl, context) {
                            when (it) {
                                is Left<Throwable> -> sub.onError(it.value)
                                is Right<BindOAuthCode.Response> -> sub.onSuccess(it.value)
                            }
                        }
                    }
                    // Disposing the subscription cancels the pending WeChat bind.
                    sub.setCancellable { cancel.cancel() }
                }.flatMap {
                    // once bound, reload the user so the caller sees the updated account
                    Api.createService(GetUserService::class.java).fetchUser()
                }.observeOn(AppSchedulerProvider().ui()).subscribe({
                    callback(Either.right(it))
                }, {
                    callback(Either.left(it))
                })

                // This is the Disposable from subscribe, so calling it also stops the user fetch.
                single::dispose
            }
        }
    }

    fun bindWechatJava(context: Context, isIntl: Boolean, observer: ILoginPlugin.Observer<User>): ILoginPlugin.Cancellable {
        val disposable = russellBindWechat(context, isIntl) {
            when(it) {
                is Left<Throwable> -> { observer.onFailure(it.value) }
                is Right<User> -> { observer.onSuccess(it.value) }
            }
        }
        return object : ILoginPlugin.Cancellable {
            override fun cancel() {
                // Disposes the underlying Rx chain.
                disposable()
            }
        }
    }
}
