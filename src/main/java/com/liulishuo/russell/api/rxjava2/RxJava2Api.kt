package com.liulishuo.russell.api.rxjava2

import android.app.Activity
import android.content.Context
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.Processor
import com.liulishuo.russell.WithGeetest
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import io.reactivex.Single

/**
 * The login flows as RxJava 2 Singles, for screens written with RxJava 2: a class that is an
 * AuthContext adds this and calls toSingle on a flow.
 */
interface RxJava2Api : AuthContext {

    /** Runs this flow on [input] when subscribed; disposing cancels it. */
    fun <T, R : Any> Processor<T, R>.toSingle(input: T, android: Context): Single<R> =
        Single.create { emitter ->
            val cancel = startFresh(input, android) { result ->
                when (result) {
                    is Left -> emitter.tryOnError(result.value)
                    is Right -> emitter.onSuccess(result.value.result)
                }
            }
            emitter.setCancellable { cancel() }
        }

    /** Runs this flow on [input], with [activity] and [bind] for a captcha the server may ask for. */
    fun <T, R : Any> Processor<WithGeetest<T>, R>.toSingle(activity: Activity, bind: GT3GeetestUtilsBind, input: T): Single<R> =
        toSingle(WithGeetest(activity, bind, input), activity)
}
