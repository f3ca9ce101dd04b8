/*
 * Runs phone verification-code login: each submitted code is queued, exchanged through the Russell
 * auth step for an access token, and followed by a blocking fetch of the user. The outcome reaches
 * the view as loading state, toasts, tracking and navigation. The request subject, the pipeline
 * built once in init and the composite subscription are the shared state: verifyCode feeds the
 * pipeline and dispose tears it down for good. When a login returns an empty child list, the view
 * collects child info and calls submitChildren. That call creates the child through the data
 * source and then opens the learn-plan screen, or logs out on failure.
 */
package com.liulishuo.sprout.phoneRegister

import android.annotation.SuppressLint
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.rootCause
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.DefaultUmsSetter
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.base.AppSchedulerProvider
import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import retrofit2.http.GET
import rx.Single
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * Every AuthEnv member is delegated to authEnv, which defaults to SproutLogin. The pipeline is
 * built once in init, so each instance serves verifyCode only until dispose is called.
 */
class VerifyCodePresenter(
    private val dataSource: VerifyCodeContract.DataSource,
    private val view: VerifyCodeContract.View,
    authEnv: AuthEnv = SproutLogin
) : VerifyCodeContract.Presenter, AuthEnv by authEnv, RxJava1Api {

    /**
     * Set only when a verify attempt yields a non-empty access token. A null or empty token leaves
     * the previous value in place.
     */
    private var token: String? = null

    /**
     * Entry point of the login pipeline. Being a PublishSubject, it drops any request pushed while
     * nothing is subscribed, e.g. after dispose.
     */
    private val requests = PublishSubject.create<VerifyCodeRequest>()

    /**
     * Holds the single pipeline subscription so dispose can end it. Once unsubscribed it cannot be
     * reused.
     */
    private val subscription = CompositeSubscription()

    init {
        // Requests the pipeline is not ready for are dropped, not buffered. concatMap then runs
        // the accepted ones one at a time, so two quick taps cannot log in concurrently.
        subscription.add(requests
                            .onBackpressureDrop()
                            .concatMap { (next, code) ->
                                next().toSingle(
                                    code,
                                    SproutApplication.context!!
                                )
                                        .map {
                                                // The token is saved before the user fetch because
                                                // the /users call below needs the logged-in session.
                                                val accessToken = it.accessToken
                                                if (!accessToken.isNullOrEmpty()) {
                                                    token = accessToken
                                                    UserManager.setToken(accessToken)
                                                }
                                                // Blocks inside map until GET /users returns, so the
                                                // Single emits the User instead of the token
                                                // response.
                                                return@map Api.createRussellService(
                                                    GetRussell::class.java
                                                ).getUsers()
                                                        .toBlocking()
                                                        .value()
                                            }
                                        .toObservable()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .publish { shared ->
                                            view.setLoading(true)
                                            // Inside publish, both concatMap and the Subscriber
                                            // below observe the same single run of the request.
                                            // When concatMap subscribes, doOnSubscribe attaches
                                            // the Subscriber, which receives the User or the error
                                            // on the main thread.
                                            return@publish shared
                                                    .doOnSubscribe {
                                                        shared.subscribe(object : Subscriber<User>(){
                                                            /*
                                                            getUser 登录请求成功
                                                             */
                                                            override fun onNext(user: User) {
                                                                handleLoginSuccess(user)
                                                            }

                                                            /*
                                                            getUser 登录请求 error
                                                             */
                                                            override fun onError(e: Throwable?) {
                                                                // Loading stops on every failure path before any
                                                                // early return below.
                                                                view.setLoading(false)
                                                                if (e != null) {
                                                                    // A ProcessorException wraps the real failure.
                                                                    // rootCause unwraps it, falling back to the
                                                                    // exception itself when no cause is found.
                                                                    val error =
                                                                        if (e is ProcessorException) {
                                                                            rootCause(e) ?: e
                                                                        } else {
                                                                            e
                                                                        }
                                                                    // A user cancel is reported as auth "0" and login
                                                                    // "0"/"1". It returns before the server-error checks
                                                                    // below, so no failure toast follows.
                                                                    if (error is LoginCancelled) {
                                                                        view.showToastRes(R.string.login_register_cancel_login)
                                                                        view.trackAuthResult("0")
                                                                        view.trackLoginResult("0", "1") // 表示注册失败
                                                                        return
                                                                    }
                                                                }

                                                                // This check does not return. After the retry toast
                                                                // for 11012, the Russell checks and the generic
                                                                // failure toast below still run.
                                                                if (RetrofitErrorHelper.parseError(e).error_code == 11_012) {
                                                                    view.showToastRes(
                                                                        R.string.retry_verifiy_code
                                                                    )
                                                                }

                                                                // A RussellException is checked either wrapped in a
                                                                // ProcessorException or thrown directly. Only codes
                                                                // that handleRussellError recognises end the handler
                                                                // here.
                                                                if (e is ProcessorException) {
                                                                    val error = rootCause(e)
                                                                    if (error is RussellException && handleRussellError(
                                                                                    error
                                                                            )) {
                                                                        return
                                                                    }
                                                                } else if (e is RussellException && handleRussellError(
                                                                                e
                                                                        )) {
                                                                    return
                                                                }

                                                                // Reached for any error not handled above. Example:
                                                                // a RussellException with code 2000 is tracked as
                                                                // failed inside handleRussellError, which returns
                                                                // false, so this generic toast shows.
                                                                view.showToastRes(
                                                                    R.string.login_register_failed_to_login
                                                                )
                                                            }

                                                            // Nothing to do, since the user arrives in onNext
                                                            // and loading is already cleared there.
                                                            override fun onCompleted() {

                                                            }

                                                            /*
                                                            处理登录 Russell 错误
                                                            * return true, 表示处理成功了，就不用在走默认逻辑了
                                                            * return false, 表示没有处理，走默认逻辑
                                                             */
                                                            private fun handleRussellError(e: RussellException): Boolean {
                                                                // The failure is tracked for every RussellException
                                                                // before its code is examined, so unrecognised codes
                                                                // are tracked too.
                                                                view.trackAuthResult("0")
                                                                view.trackLoginResult("0", "1") // 表示注册失败

                                                                // code -> 1010
                                                                when (e.code.toIntOrNull()) {
                                                                    // The code is a string. A non-numeric value such as
                                                                    // "abc" gives null from toIntOrNull and falls to the
                                                                    // else branch.
                                                                    1010 -> {
                                                                        view.showToastRes(
                                                                            R.string.retry_input_verifiy_code
                                                                        )
                                                                        return true
                                                                    }
                                                                    1011 -> {
                                                                        view.showToastRes(
                                                                            R.string.login_verification_code_expired
                                                                        )
                                                                        return true
                                                                    }
                                                                    else -> return false
                                                                }
                                                            }

                                                            /*
                                                            登录成功后去获取用户子女列表
                                                             */
                                                            @SuppressLint("CheckResult")
                                                            private fun handleLoginSuccess(user: User) {
                                                                // The user is saved and registered with analytics
                                                                // and UMS before the child list is loaded. The view
                                                                // branches below can therefore rely on the current
                                                                // user already being stored.
                                                                view.setLoading(false)
                                                                // 保存当前用户
                                                                UserManager.saveUser(user)
                                                                SensorsEventHelper.loginUser(
                                                                    user
                                                                )
                                                                DefaultUmsSetter()
                                                                    .setUserId(user.id)
                                                                // UserExtra.initSingle yields an updated user whose
                                                                // children decide the next screen. No error callback
                                                                // is passed to this subscribe.
                                                                UserExtra.initSingle(user)
                                                                    .subscribe { updatedUser ->
                                                                        val children = updatedUser.children
                                                                        // A null children list skips the login-way save and
                                                                        // all navigation. Only the auth result below is
                                                                        // tracked.
                                                                        if (children != null) {
                                                                            // Recorded as a phone login, so the shared
                                                                            // preference ends up as "Phone_Num".
                                                                            dataSource.saveLoginWay(
                                                                                isWechat = false
                                                                            )

                                                                            /*
                                                                            判断是否需要补充 children 信息，如果需要，
                                                                            则通知 View 补充 children 信息，
                                                                            不需要则 view 触发登录成功后的操作
                                                                             */
                                                                            if (children.isEmpty()) {
                                                                                // 需要补充child信息
                                                                                view.trackLoginResult(
                                                                                    "1",
                                                                                    "0"
                                                                                ) // 注册成功
                                                                                // An empty child list counts as a fresh
                                                                                // registration: the event is sent with is_login 0.
                                                                                SensorsEventHelper
                                                                                    .createSensorEvent(
                                                                                        "LoginSuccess"
                                                                                    )
                                                                                    .addString(
                                                                                        "login_ways",
                                                                                        "phone_verification"
                                                                                    )
                                                                                    .addNumber(
                                                                                        "is_login",
                                                                                        0
                                                                                    )
                                                                                    .track()
                                                                                // The view goes on to collect child info and does
                                                                                // not call goToHome.
                                                                                view.onUserLoggedIn(
                                                                                    user
                                                                                )

                                                                            } else {
                                                                                // A non-empty child list counts as a returning
                                                                                // login: tracking gets "1"/"1" and the event is sent
                                                                                // with is_login 1.
                                                                                view.trackLoginResult(
                                                                                    "1",
                                                                                    "1"
                                                                                ) // 登录成功
                                                                                SensorsEventHelper
                                                                                    .createSensorEvent(
                                                                                        "LoginSuccess"
                                                                                    )
                                                                                    .addString(
                                                                                        "login_ways",
                                                                                        "phone_verification"
                                                                                    )
                                                                                    .addNumber(
                                                                                        "is_login",
                                                                                        1
                                                                                    )
                                                                                    .track()
                                                                                // An existing account with children goes straight
                                                                                // home, skipping the child-info step.
                                                                                view.goToHome()
                                                                            }
                                                                        }

                                                                        // Tracked on every path of this callback, including
                                                                        // the one where children is null.
                                                                        view.trackAuthResult("1")

                                                                    }
                                                            }


                                                        })
                                                    }
                                        }
                            }
                            .retry()
                            .subscribe())
    }

    /**
     * Each call queues one attempt; the result arrives later through the view, not as a return
     * value.
     */
    override fun verifyCode(next: RespondSMSWithoutCode, code: String) {
        requests.onNext(VerifyCodeRequest(next, code))
    }

    /**
     * Called after onUserLoggedIn once the view has the child details. It runs separately from the
     * login pipeline, so dispose does not stop it.
     */
    override fun submitChildren(children: Children) {
        // A new scheduler provider is created on every call.
        val provider = AppSchedulerProvider()
        // Running on the io scheduler keeps the data source's blocking user lookup off the UI
        // thread. Results come back on the ui scheduler.
        dataSource.updateChildren(children)
                .subscribeOn(provider.io())
                .observeOn(provider.ui())
                .subscribe(
                    object : SingleObserver<Children> {
                        override fun onSubscribe(d: Disposable) {
                            view.setLoading(true)
                        }

                        // On success the child has already been stored on the current user by the
                        // data source.
                        override fun onSuccess(t: Children) {
                            view.setLoading(false)
                            view.trackRegisterSuccess()
                            view.goToCreateLearnPlan()
                        }

                        // A failed child submission logs the user out as well as showing the
                        // warning, so the half-registered session is not kept.
                        override fun onError(e: Throwable) {
                            view.setLoading(false)
                            view.showWarningRes(R.string.submit_child_info_error)
                            UserManager.logout()
                        }
                    }
                )
    }

    override fun dispose() {
        // Ends the login pipeline. Later verifyCode calls go to a subject with no subscriber and
        // are lost.
        subscription.unsubscribe()
    }

    fun release() {}

    /**
     * Nothing to set up, since init already built the pipeline.
     */
    override fun start() {}

    /**
     * Destructured as (next, code) in init, so the order of the two properties matters.
     */
    private data class VerifyCodeRequest(val next: RespondSMSWithoutCode, val code: String)

    /**
     * Retrofit interface for the Russell service. getUsers returns an RxJava 1 Single, which init
     * reads with toBlocking().value().
     */
    interface GetRussell {

        @GET("/users")
        fun getUsers(): Single<User>

    }

}
