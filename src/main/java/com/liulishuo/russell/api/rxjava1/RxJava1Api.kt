package com.liulishuo.russell.api.rxjava1

import android.app.Activity
import android.content.Context
import com.geetest.sdk.Bind.GT3GeetestUtilsBind
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.Processor
import com.liulishuo.russell.WithGeetest
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import rx.Single
import rx.subscriptions.Subscriptions

/**
 * The login flows as RxJava 1 Singles, for screens and presenters written with RxJava 1: a class
 * that is an AuthContext adds this and calls toSingle on a flow.
 */
interface RxJava1Api : AuthContext {

    /** Runs this flow on [input] when subscribed; unsubscribing cancels it. */
    fun <T, R> Processor<T, R>.toSingle(input: T, android: Context): Single<R> =
        Single.create { subscriber ->
            val cancel = startFresh(input, android) { result ->
                when (result) {
                    is Left -> subscriber.onError(result.value)
                    is Right -> subscriber.onSuccess(result.value.result)
                }
            }
            subscriber.add(Subscriptions.create { cancel() })
        }

    /** Runs this flow on [input], with [activity] and [bind] for a captcha the server may ask for. */
    fun <T, R> Processor<WithGeetest<T>, R>.toSingle(activity: Activity, bind: GT3GeetestUtilsBind, input: T): Single<R> =
        toSingle(WithGeetest(activity, bind, input), activity)
}
