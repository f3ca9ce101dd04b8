/*
 * Turns mobile numbers into SMS-code requests that run one at a time. requestCode pushes a request
 * into a subject. The stream built in init maps each request through the injected login function.
 * Results and mapped error toasts then go back to the view on the main thread. Every subscription
 * is kept in one CompositeSubscription, so dispose stops both the request stream and any request
 * in flight.
 */
package com.liulishuo.sprout.phoneRegister

import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.InitiateSms
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.unwrapCause
import com.liulishuo.sprout.R
import com.liulishuo.sprout.russell.SproutLogin
import rx.Observable
import rx.Single
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * Implementing RxJava1Api and delegating AuthEnv lets the presenter itself be the receiver passed
 * to login.
 */
class RequestCodePresenter(
    private val requestCodeView: RequestCodeContract.View,
    private val login: RxJava1Api.(InitiateSms) -> Single<RespondSMSWithoutCode>,
    private val authEnv: AuthEnv = SproutLogin
) : RequestCodeContract.Presenter, RxJava1Api, AuthEnv by authEnv {

  /**
   * A PublishSubject drops values sent before it has a subscriber, which is why init subscribes at
   * construction.
   */
  private val requestSubject = PublishSubject.create<VerifyCodeRequest>()
  private val subscriptions = CompositeSubscription()

  /**
   * concatMap makes a new request wait until the previous one finishes; onBackpressureDrop
   * discards requests arriving while concatMap cannot buffer them.
   */
  init {
    // retry keeps the request stream alive after a failed request
    subscriptions.add(
        requestSubject
            .onBackpressureDrop()
            .concatMap(presentRequest())
            .retry()
            .subscribe()
    )
  }

  private fun presentRequest(): Func1<VerifyCodeRequest, Observable<out RespondSMSWithoutCode>> {
    return Func1<VerifyCodeRequest, Observable<out RespondSMSWithoutCode>> { request: VerifyCodeRequest ->
      val (phoneNumber, signUp) = request

      login(this@RequestCodePresenter, InitiateSms(phoneNumber, signUp))
          .observeOn(AndroidSchedulers.mainThread())
          .toObservable()
          .publish { shared ->
            shared.doOnSubscribe {
              // Subscribing inside doOnSubscribe attaches the view subscriber to the shared source
              // before it connects, so it sees every emission.
              val subscription = shared.subscribe(object : Subscriber<RespondSMSWithoutCode>() {
                override fun onCompleted() {}

                fun handleRussellException(e: RussellException): Boolean {
                  // The code is a string; a non-numeric code becomes null and falls to else. For
                  // example, "1005" shows the invalid-number toast and returns true.
                  when (e.code.toIntOrNull()) {
                    1003 -> requestCodeView.showToastRes(R.string.try_again_later)
                    1005 -> requestCodeView.showToastRes(R.string.login_register_please_input_correct_phone_number)
                    else -> return false
                  }
                  return true
                }

                override fun onError(e: Throwable?) {
                  if (e != null) {
                    // Cancellation is recognised whether thrown directly or wrapped in a
                    // ProcessorException, and it only shows the cancel toast.
                    val cause = (e as? ProcessorException)?.unwrapCause() ?: e
                    if (cause is LoginCancelled) {
                      requestCodeView.showToastRes(R.string.login_register_cancel_login)
                      return
                    }
                  }

                  // Mapped Russell codes are handled both when wrapped and when thrown directly;
                  // anything unmatched falls through to the default error toast.
                  if (e is ProcessorException) {
                    val cause = e.unwrapCause()
                    if (cause is RussellException && handleRussellException(cause))
                      return
                  } else if (e is RussellException && handleRussellException(e)) {
                    return
                  }

                 //or just cannot recognize
                  requestCodeView.showToastRes(R.string.rest_error_default_msg)
                }

                override fun onNext(t: RespondSMSWithoutCode) {
                  requestCodeView.onCodeSent(t)
                }
              })
              // Added to the shared composite so dispose also cancels a request that is still
              // running.
              subscriptions.add(subscription)
            }
          }
    }
  }

  override fun start() {}

  override fun requestCode(mobileNumber: String) {
    // This path never marks a request as sign-up.
    requestSubject.onNext(VerifyCodeRequest(mobileNumber, false))
  }

  override fun dispose() {
    // An unsubscribed CompositeSubscription immediately unsubscribes anything added later, so the
    // presenter cannot be reused after this.
    subscriptions.unsubscribe()
  }

  fun release() {}

  /**
   * Destructured by position in presentRequest: first the number, then the sign-up flag.
   */
  private data class VerifyCodeRequest(
      val mobileNumber: String,
      val isSignUp: Boolean
  )
}
