/*
 * Drives the launcher screen's login flow: it loads the stored user, fetches the user after WeChat
 * authorization or a one-tap token, and submits child info. It then sends the view to the
 * child-info page or home, depending on whether the user's children list is empty. Data-source
 * calls are RxJava 2 Singles run on the io scheduler and observed on the ui scheduler, and each
 * Disposable is handed to addDisposable. SMS verification-code requests go through an RxJava 1
 * stream built once in init, fed by verifyCodeRequests. Each SMS login subscription is kept in
 * compositeSubscription, which dispose unsubscribes.
 */
package com.liulishuo.sprout.launcher

import android.annotation.SuppressLint
import com.liulishuo.russell.AuthEnv
import com.liulishuo.russell.InitiateSms
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.RespondSMSWithoutCode
import com.liulishuo.russell.api.rxjava1.RxJava1Api
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.rootCause
import com.liulishuo.sprout.AbstractPresenter
import com.liulishuo.sprout.Children
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.UmsSetter
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserExtra
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.base.SchedulerProvider
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import rx.Single
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * Implements AuthEnv by delegating to authEnv (SproutLogin unless another is passed) and
 * implements RxJava1Api itself. That lets init call login with this presenter as its RxJava1Api
 * receiver.
 */
class LauncherPresenter(
    private val launcherDataSource: LauncherContract.DataSource,
    private val launcherView: LauncherContract.View,
    private val schedulerProvider: SchedulerProvider,
    private val umsSetter: UmsSetter,
    private val login: RxJava1Api.(InitiateSms) -> Single<RespondSMSWithoutCode>,
    private val authEnv: AuthEnv = SproutLogin
) : AbstractPresenter(launcherView), LauncherContract.Presenter, AuthEnv by authEnv, RxJava1Api {
    /**
     * One SMS code request. requestVerifyCode, the only producer shown, always sets isSignUp to
     * false.
     */
    private data class VerifyCodeRequest(
        val mobileNumber: String,
        val isSignUp: Boolean
    )

    /**
     * A PublishSubject replays nothing, so only requests emitted after the init subscription are
     * delivered. Because init runs at construction, every requestVerifyCode call is delivered.
     */
    private val verifyCodeRequests: PublishSubject<VerifyCodeRequest> = PublishSubject.create()

    /**
     * Holds the outer SMS pipeline and every per-request inner subscriber, so a single unsubscribe
     * in dispose tears them all down.
     */
    private val compositeSubscription = CompositeSubscription()

    init {
        /**
         * concatMap runs one login at a time in request order. Requests that arrive while
         * concatMap cannot accept them are discarded by onBackpressureDrop. A failing login also
         * errors the outer stream, and retry() then resubscribes to verifyCodeRequests, so later
         * requests are still processed.
         */
        compositeSubscription.add(
            verifyCodeRequests
                .onBackpressureDrop()
                .concatMap { req ->
                    login(
                        this,
                        InitiateSms(
                            req.mobileNumber,
                            req.isSignUp
                        )
                    )
                        .observeOn(AndroidSchedulers.mainThread())
                        .toObservable()
                        .publish { shared ->
                            shared.doOnSubscribe {
                                // When concatMap subscribes to the published stream, this inner
                                // subscriber attaches to the same shared emissions. The response
                                // and error handling happen here, on the main thread, while
                                // concatMap only uses the stream to know when the request has
                                // ended.
                                val subscription = shared.subscribe(object : Subscriber<Any>() {
                                    override fun onCompleted() {
                                    }

                                    fun handleResponse(response: RespondSMSWithoutCode) {
                                        launcherView.onVerifyCodeSent(response)
                                    }

                                    // Returns true only when a toast was shown. The code string is
                                    // parsed with toIntOrNull, so a non-numeric code becomes null,
                                    // matches no branch and returns false. The caller then falls
                                    // back to the default error toast.
                                    private fun handleRussellException(err: RussellException): Boolean {
                                        // 只有已知错误才直接提示，其余全部按照未知错误处理
                                        when (err.code.toIntOrNull()) {
                                            1003 -> {
                                                launcherView.showToast(R.string.try_again_later)
                                                return true
                                            }
                                            1005 -> {
                                                launcherView.showToast(R.string.login_register_please_input_correct_phone_number)
                                                return true
                                            }
                                        }
                                        return false
                                    }

                                    // Checks run in order: a direct cancellation, a direct
                                    // RussellException with a known code, then a
                                    // ProcessorException unwrapped with rootCause. Anything left
                                    // shows rest_error_default_msg. For example, a
                                    // ProcessorException whose root is a RussellException with
                                    // code "1005" shows the phone-number toast. With code "9" it
                                    // falls through to the default toast.
                                    override fun onError(throwable: Throwable?) {
                                        if (throwable is LoginCancelled) {
                                            // 取消登录时
                                            launcherView.showToast(R.string.login_register_cancel_login)
                                            return
                                        }

                                        if (throwable is RussellException && handleRussellException(throwable)) {
                                            return
                                        }

                                        if (throwable is ProcessorException) {
                                            when (val err = rootCause(throwable)) {
                                                is LoginCancelled -> {
                                                    // 取消登录时
                                                    launcherView.showToast(R.string.login_register_cancel_login)
                                                    return
                                                }

                                                is RussellException -> {
                                                    if (handleRussellException(err)) {
                                                        return
                                                    }
                                                }
                                            }
                                        }

                                        launcherView.showToast(R.string.rest_error_default_msg)
                                    }

                                    // The stream is typed Any, so the value is cast. Any emission
                                    // of another type would throw here.
                                    override fun onNext(t: Any) {
                                        handleResponse(t as RespondSMSWithoutCode)
                                    }
                                })
                                // Registering the inner subscriber lets dispose stop it too. If
                                // the composite is already unsubscribed, RxJava 1 unsubscribes the
                                // added subscription at once.
                                compositeSubscription.add(subscription)
                            }
                        }
                }
                .retry()
                .subscribe()
        )
    }

    /**
     * Initialization is fire-and-forget. When children is null, only UserExtra.initComplete and
     * loginUser run: no login way is saved, nothing is tracked and there is no navigation. The
     * last tracking argument is "0" for an empty children list and "1" otherwise. The event page
     * is "one_key_login" or "home" depending on isOneKey.
     */
    fun handleLoginSuccess(user: User, isOneKey: Boolean) {
        UserExtra.initComplete(user)
            .subscribe()
        SensorsEventHelper.loginUser(user)

        user.children?.run {
            launcherDataSource.saveLoginWay(true)
            val subPageName = if (isOneKey) "one_key_login" else "home";
            if (isEmpty()) {
                launcherView.trackLoginEvent(
                    "login",
                    subPageName,
                    "1", "1", "0"
                )
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "wechat_authorization")
                    .addNumber("is_login", 0)
                    .track()
                launcherView.showChildInfoPage(user)
            } else {
                launcherView.trackLoginEvent(
                    "login",
                    subPageName,
                    "1", "1", "1"
                )
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "wechat_authorization")
                    .addNumber("is_login", 1)
                    .track()
                launcherView.goToHome()
            }
        }
    }

    /**
     * Same structure as handleLoginSuccess, with these differences: it saves login way false, the
     * fourth tracking argument is "2", the page is always "one_key_login", and login_ways is
     * "phone_onekey_login".
     */
    fun handleOneKeyLoginSuccess(user: User) {
        UserExtra.initComplete(user)
            .subscribe()
        SensorsEventHelper.loginUser(user)

        user.children?.run {
            launcherDataSource.saveLoginWay(false)
            if (isEmpty()) {
                launcherView.trackLoginEvent(
                    "login",
                    "one_key_login",
                    "1","2", "0"
                )
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "phone_onekey_login")
                    .addNumber("is_login", 0)
                    .track()
                launcherView.showChildInfoPage(user)
            } else {
                launcherView.trackLoginEvent(
                    "login",
                    "one_key_login",
                    "1", "2", "1"
                )
                SensorsEventHelper.createSensorEvent("LoginSuccess")
                    .addString("login_ways", "phone_onekey_login")
                    .addNumber("is_login", 1)
                    .track()
                launcherView.goToHome()
            }
        }
    }

    /**
     * Used for an already-stored user, so it only initializes and routes, with no saving or
     * tracking. A null children list leads to no navigation at all.
     */
    fun handleExistingUser(user: User) {
        UserExtra.initComplete(user)
            .subscribe()

        user.children?.run {
            if (isEmpty()) {
                launcherView.showChildInfoPage(user)
            } else {
                launcherView.goToHome()
            }
        }
    }

    /**
     * The token is handed to UserManager before getWechatUser is subscribed.
     */
    override fun aliOneTapLogin(token: String) {
        UserManager.setToken(token)

        launcherDataSource.getWechatUser()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .doOnError {
                // Failure tracking here uses "0" as the third argument and "2" as the fourth,
                // which matches the one-key success path.
                launcherView.showLoading(false)
                launcherView.trackLoginEvent(
                    "login",
                    "one_key_login",
                    "0",
                    "2", "0"
                )
            }
            .doOnDispose {
                // Hides the spinner when the request is disposed before it finishes, since neither
                // onSuccess nor onError would run then.
                launcherView.showLoading(false)
            }
            .subscribe(object : SingleObserver<Any> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    launcherView.showLoading(true)
                }

                override fun onError(e: Throwable) {
                    launcherView.showLoading(false)
                    SproutLog.e("aliOneTapLogin","aliOneTapLogin error",e)
                }

                override fun onSuccess(t: Any) {
                    handleUser(t as User)
                }

                // Order matters: the user is saved and the ums user id is set before
                // handleOneKeyLoginSuccess routes to the next screen.
                private fun handleUser(user: User) {
                    launcherView.showLoading(false)
                    launcherDataSource.saveUser(user)
                    umsSetter.setUserId(user.id)
                    handleOneKeyLoginSuccess(user)
                }
            })
    }

    /**
     * isOneKey chooses both the loading indicator (one-key or normal) and the page name used in
     * failure tracking.
     */
    override fun onWechatAuthorized(isOneKey: Boolean) {
        launcherDataSource.getWechatUser()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<Any> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    if (isOneKey) {
                        launcherView.showOneKeyLoading(true)
                    } else {
                        launcherView.showLoading(true)
                    }
                }

                override fun onError(e: Throwable) {
                    if (isOneKey) {
                        launcherView.trackLoginEvent(
                            "login",
                            "one_key_login",
                            "0",
                            "1", "0"
                        )
                        launcherView.showOneKeyLoading(false)
                    } else {
                        launcherView.trackLoginEvent(
                            "login",
                            "home",
                            "0",
                            "1", "0"
                        )
                        launcherView.showLoading(false)
                    }
                    // The error message is shown on both branches, after the matching loading
                    // indicator is hidden.
                    launcherView.showErrorMessage(SproutApplication.context!!.getString(R.string.network_request_error))
                }

                override fun onSuccess(t: Any) {
                    handleUser(t as User)
                }

                @SuppressLint("CheckResult")
                private fun handleUser(user: User) {
                    // Hides the same indicator that onSubscribe showed for this isOneKey value.
                    if (isOneKey) {
                        launcherView.showOneKeyLoading(false)
                    } else {
                        launcherView.showLoading(false)
                    }
                    launcherDataSource.saveUser(user)
                    umsSetter.setUserId(user.id)
                    // Passes isOneKey through, so the saved login way is true and the tracked page
                    // matches the entry point.
                    handleLoginSuccess(user, isOneKey)
                }
            })
    }

    /**
     * On error it only hides the spinner, and the view stays where it is. Compare checkLoginState,
     * which also reports the failure.
     */
    override fun start() {
        launcherDataSource.getCurrentUser()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<Any> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    launcherView.showLoading(true)
                }

                override fun onError(e: Throwable) {
                    launcherView.showLoading(false)
                }

                override fun onSuccess(t: Any) {
                    handleUser(t as User)
                }

                @SuppressLint("CheckResult")
                private fun handleUser(user: User) {
                    launcherView.showLoading(false)
                    handleExistingUser(user)
                }
            })
    }

    /**
     * 检查登录状态
     */
    override fun checkLoginState() {
        // Same request and success path as start. The difference is that a failed lookup calls
        // onCheckLoginFailed so the view can react.
        launcherDataSource.getCurrentUser()
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<Any> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    launcherView.showLoading(true)
                }

                override fun onError(e: Throwable) {
                    launcherView.showLoading(false)
                    launcherView.onCheckLoginFailed()
                }

                override fun onSuccess(t: Any) {
                    handleUser(t as User)
                }

                @SuppressLint("CheckResult")
                private fun handleUser(user: User) {
                    launcherView.showLoading(false)
                    handleExistingUser(user)
                }
            })
    }

    /**
     * Nothing is returned. The result arrives later through onVerifyCodeSent or a toast from the
     * subscriber built in init.
     */
    override fun requestVerifyCode(mobileNumber: String) {
        verifyCodeRequests.onNext(
            VerifyCodeRequest(
                mobileNumber = mobileNumber,
                isSignUp = false
            )
        )
    }

    /**
     * On failure the user is logged out after the error toast. On success the view is told the
     * info was submitted before the launcher is finished.
     */
    override fun submitChildrenInfo(children: Children) {
        SproutLog.d("LauncherActivity", "submitChildrenInfo")
        launcherDataSource.submitChildren(children)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe(object : SingleObserver<Any> {
                override fun onSubscribe(d: Disposable) {
                    addDisposable(d)
                    launcherView.showLoading(true)
                }

                override fun onError(e: Throwable) {
                    launcherView.showLoading(false)
                    launcherView.showToast(R.string.submit_child_info_error)
                    UserManager.logout()
                }

                override fun onSuccess(t: Any) {
                    handleChildren(t as Children)
                }

                private fun handleChildren(children: Children) {
                    launcherView.showLoading(false)
                    launcherView.onChildInfoSubmitted()
                    launcherView.finishLauncher()
                }
            })
    }

    /**
     * Only unsubscribes the SMS pipeline and its inner subscribers. The Disposables passed to
     * addDisposable are not touched here, and requests sent after this call are no longer
     * processed.
     */
    override fun dispose() {
        compositeSubscription.unsubscribe()
    }
}
