/*
 * Carries on the first verification-code step once the server has answered. On a Geetest or
 * AliVerify response it runs the matching challenge-init processor, then sends that result back
 * through respondProcessor, and reports the final response to callback, paired with the original
 * request. Any other response is reported at once. Errors from either processor reach callback as
 * Left. Each challenge round owns a CompositeDisposable, which is returned as the () -> Unit
 * result; every callback checks isDisposed, so nothing is reported after disposal.
 */
package com.liulishuo.russell

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import com.liulishuo.russell.internal.CompositeDisposable
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.internal.emptyDisposable

val VerificationCodeStep1WithGeetest: (
        ProcessorSuccess<Pair<WithGeetest<RequestVerificationCode>, RequestVerificationCode.Response>>,
        AuthContext,
        Context,
        (Either<Throwable, ProcessorSuccess<Pair<RequestVerificationCode, RequestVerificationCode.Response>>>) -> Unit
) -> () -> Unit = { last, context, android, callback ->
    val (geetest, response) = last.result
    val (activity, bind, code) = geetest
    when (response) {
        is RequestVerificationCode.Response.Geetest -> {
            // Starts one Geetest round for resp and returns its disposable; it calls itself when
            // the server answers with a fresh challenge.
            fun geetestStep(resp: RequestVerificationCode.Response.Geetest): () -> Unit {
                val disposable = CompositeDisposable()
                // A null challengeParams or a missing key becomes the string "null" through
                // Any?.toString(), so init still runs rather than failing here.
                val initGeetest = InitGeetest(bind, activity, resp.challengeParams?.get("challenge").toString(), resp.challengeParams?.get("gt").toString())
                // The init subscription is held by this round's disposable, so disposing the round
                // covers the whole chain it starts.
                disposable.add(
                        with(context) { initGeetest.process(last.descriptors, android) {
                            // Results that arrive after the round is disposed are dropped, not
                            // forwarded.
                            if (!disposable.isDisposed)
                                when (it) {
                                    is Left -> callback(Left(it.value))
                                    is Right -> {
                                        // The init result is an InitGeetest.Response; any other
                                        // type throws here.
                                        val respondGeetest = RespondGeetest(resp.session, code.target, it.value.result, code.isSignup)
                                        // The descriptors from the init success are passed on, so
                                        // the respond request carries them forward.
                                        with(context) { respondProcessor(respondGeetest, android).process(it.value.descriptors, android) {
                                            if (!disposable.isDisposed)
                                                when (it) {
                                                    is Left -> callback(Left(it.value))
                                                    is Right -> {
                                                        // A Geetest answer here means the server issued
                                                        // another challenge; any other result ends the flow
                                                        // successfully.
                                                        if (it.value.result is RequestVerificationCode.Response.Geetest) {
                                                            // another challenge was issued: track only the new step from now on
                                                            if (disposable.disposables != CompositeDisposable.AlreadyDisposed) {
                                                                // The check is repeated under the lock because
                                                                // disposal can happen between the unlocked check and
                                                                // here. A round disposed in between never gets a new
                                                                // step attached.
                                                                synchronized(disposable) {
                                                                    val current = disposable.disposables
                                                                    if (current != CompositeDisposable.AlreadyDisposed) {
                                                                        current as List<*>
                                                                        // The one-element list replaces the finished init
                                                                        // subscription, so the handle returned earlier now
                                                                        // tracks only the newest round.
                                                                        disposable.disposables = listOf(geetestStep(it.value.result))
                                                                    }
                                                                }
                                                            }
                                                        } else
                                                            callback(Right(it.value.withResult(code to it.value.result)))
                                                    }
                                                }

                                        } }
                                    }
                                }
                        } })
                return disposable
            }

            // Only the first round's disposable is returned; later rounds are reached by swapping
            // its contents.
            geetestStep(response)
        }
        is RequestVerificationCode.Response.AliVerify -> {
            // Mirrors geetestStep for AliVerify, using the sceneId and prefix challenge parameters
            // instead.
            fun aliStep(resp: RequestVerificationCode.Response.AliVerify): () -> Unit {
                val disposable = CompositeDisposable()
                // As with Geetest, missing parameters reach InitAliVerify as "null".
                val initAliVerify = InitAliVerify(activity, resp.challengeParams?.get("sceneId").toString(), resp.challengeParams?.get("prefix").toString())
                disposable.add(
                    with(context) { initAliVerify.process(last.descriptors, android) {
                        if (!disposable.isDisposed)
                            when (it) {
                                is Left -> callback(Left(it.value))
                                is Right -> {
                                    val respondAliVerify = RespondAliVerify(resp.session, code.target, it.value.result, code.isSignup)
                                    with(context) { respondProcessor(respondAliVerify, android).process(it.value.descriptors, android) {
                                        if (!disposable.isDisposed)
                                            when (it) {
                                                is Left -> callback(Left(it.value))
                                                is Right -> {
                                                    // A repeated AliVerify answer means the check did
                                                    // not pass and a new round is needed.
                                                    if (it.value.result is RequestVerificationCode.Response.AliVerify) {
                                                        // another challenge was issued: tell the user and track only the new step
                                                        if (disposable.disposables != CompositeDisposable.AlreadyDisposed) {
                                                            synchronized(disposable) {
                                                                val current = disposable.disposables
                                                                if (current != CompositeDisposable.AlreadyDisposed) {
                                                                    current as List<*>
                                                                    // Processor callbacks may run off the main thread,
                                                                    // and a Toast must be shown from the main looper.
                                                                    runOnMainLooper {
                                                                        Toast.makeText(android, "验证失败，请重试", Toast.LENGTH_SHORT).apply {
                                                                            setGravity(Gravity.CENTER, 0, 0)
                                                                        }.show()
                                                                    }
                                                                    // The new round's disposable replaces the old
                                                                    // contents, so cancelling still reaches the current
                                                                    // round.
                                                                    disposable.disposables = listOf(aliStep(it.value.result))
                                                                }
                                                            }
                                                        }
                                                    } else
                                                        callback(Right(it.value.withResult(code to it.value.result)))
                                                }
                                            }

                                    } }
                                }
                            }
                    } })
                return disposable
            }

            aliStep(response)
        }
        else -> {
            // Responses with no challenge go straight to callback, paired with the request code.
            callback(Right(last.withResult(code to response)))
            // No work is pending in this case, so there is nothing to cancel.
            emptyDisposable()
        }

    }

}
