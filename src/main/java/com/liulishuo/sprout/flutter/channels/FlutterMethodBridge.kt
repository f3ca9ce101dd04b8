/*
 * Connects Flutter pages to native Android code over one method channel. Annotated methods take
 * typed arguments: network sends a request through NetWork on the IO scheduler and answers on the
 * main thread, while navigate, navigate_web and open_playvideo_page start screens from the
 * activity FlutterBoost reports as current. Other calls are matched by name in intercept,
 * registered in onAttach, which runs each through runBlock and reports Right with a result or Left
 * with a FlutterChannelError. The class's own mutable state is mLastClickTime, which throttles
 * WeChat binding across calls.
 */
package com.liulishuo.sprout.flutter.channels

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.google.gson.JsonElement
import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.russell.LoginCancelled
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.russell.rootCause
import com.liulishuo.sprout.LevelsManager
import com.liulishuo.sprout.R
import com.liulishuo.sprout.SPKeepable
import com.liulishuo.sprout.User
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.HostType
import com.liulishuo.sprout.api.NetWork
import com.liulishuo.sprout.api.RequestType
import com.liulishuo.sprout.base.CommonApi
import com.liulishuo.sprout.freevideoplayer.FreeLessonVideoPlayerActivity
import com.liulishuo.sprout.game.GameActivity
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.russell.RetrofitErrorHelper
import com.liulishuo.sprout.russell.WechatHelper
import com.liulishuo.sprout.russell.WechatListener
import com.liulishuo.sprout.russell.russellExceptionMessage
import com.liulishuo.sprout.setuppage.SetUpActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.web.WebActivityHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.liulishuo.sprout.utils.SproutAppConfig

/**
 * The app's general channel for Flutter pages: backend requests through the app's clients,
 * navigation to web and native screens, the local user and environment, WeChat binding.
 */
@FlutterBridge(name = "com.liulishuo.sprout.method")
class FlutterMethodBridge : BaseFlutterBridge() {

    /**
     * Time in milliseconds of the last "bind_wechat" request that was let through; it starts at 0,
     * so the first request always passes.
     */
    var mLastClickTime: Long = 0
    // Minimum time in milliseconds between two "bind_wechat" requests
    private val TIME_INTERVAL = 1000L

    override fun onAttach() {
        super.onAttach()

        // Registers intercept with addInterceptor, so the names matched in its when are answered
        // there.
        addInterceptor(this::intercept)
    }

    @FlutterMethod("network")
    fun network(argument: ArgumentsInfo, callback: FlutterMethodCallback) {
          SproutLog.i("FlutterNetWorkBridge",
              "flutter network path: ${argument.path} , argument: ${argument.params}")
          // RequestType.valueOf and HostType.valueOf throw IllegalArgumentException when method or
          // host is not a constant name, and that happens here, before the Rx chain exists.
          NetWork.request(argument.path, RequestType.valueOf(argument.method), argument.params, HostType.valueOf(argument.host))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe({ result ->
                      when (result) {
                          is Left -> {
                              // In this Either, Left carries the successful response and Right the
                              // error, the opposite of the convention used in intercept.
                              val response = result.value
                              callback.onSuccess(response.body)
                          }
                          is Right -> {
                              val errorResponse = result.value
                            try {
                                // The error message is parsed as a LingoNetError; a null parse
                                // result makes !! throw, so it lands in the catch below like a
                                // parse failure. For example, a message of
                                // {"errorCode":"1001","errorMessage":"x"} is reported with code
                                // "1001".
                                var error = JsonHelper.fromJson<LingoNetError>(errorResponse.message, LingoNetError::class.java)!!
                                callback.onError(FlutterChannelError(error.errorCode, error.errorMessage, null))
                            } catch (e: Exception) {
                                // Fallback when the message is not a LingoNetError: the numeric
                                // code becomes a string and a null message becomes an empty
                                // string.
                                callback.onError(FlutterChannelError(errorResponse.code.toString(), errorResponse.message.orEmpty(), null))
                                e.printStackTrace()
                            }
                          }
                      }

                  }, { throwable ->
                      callback.onError(FlutterChannelError(FlutterErrorCode.UNKNOWN.code, throwable.message ?: "", throwable.toString()))
                  })
          return
    }
    override fun dispose() {
        super.dispose()
    }

    @FlutterMethod("navigate_web")
    fun navigateWeb(data: RouteData) {
        var currentActivity = FlutterBoost.instance().currentActivity()
        WebActivityHelper.launch(data.url, currentActivity)
        return
    }

    @FlutterMethod("navigate")
    fun navigate(route: RouteData) {
        var uri = Uri.parse(route.url)
        val activity = FlutterBoost.instance().currentActivity()
        if (uri.scheme == NativePage) {
            uri.host?.let {
                when (it) {
                    NativeProSellChannel -> {
                        WebActivityHelper.launch(SproutAppConfig.Route.getVipPresaleUrl(), activity)
                    }

                    ROUTE_NATIVE_GAME -> {
                        GameActivity.dispatch(activity, "eva")
                    }

                    ROUTE_NATIVE_SETTING -> {
                        val i = Intent(activity, SetUpActivity::class.java).apply {
                            putExtra("SHOW_DAILY_LEARNING_REMIND", "2")
                        }
                        activity.startActivity(i)
                    }

                    ROUTE_MOBILE_SETTING -> {
                        // Opens the system settings page of this app
                        val packageURI = Uri.parse("package:" + activity.packageName)
                        // The "package:" URI names this app, so the system opens its details page
                        // rather than the general settings list.
                        var intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        // Assigning flags replaces any flags set before, leaving only
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                    }
                    else -> {

                    }
                }
            }
        }
    }

    @FlutterMethod("open_playvideo_page")
    fun openPlayVideoPage(video: CommonApi.VideoInfo) {
        var activity = FlutterBoost.instance().currentActivity()
        FreeLessonVideoPlayerActivity.start(activity, video)
    }


    /**
     * Returns false for a name it does not match, so the call is left to other handling, and true
     * once it has taken the call. The activity is read once here and reused by every branch,
     * including the later WeChat callbacks.
     */
    private fun intercept(name: String, value: String?, callback: (Either<FlutterChannelError, Any>) -> Unit): Boolean {
        val activity = FlutterBoost.instance().currentActivity()

        // Runs the block on the current activity and reports its result or failure to Flutter
        fun runBlock(block: (activity: Activity) -> Any) {
            // Any Throwable from the block, not just Exception, becomes a Left with code UNKNOWN,
            // so a failing block still produces one answer to Flutter.
            val outcome: Either<FlutterChannelError, Any> = try {
                Right(block(activity))
            } catch (e: Throwable) {
                e.printStackTrace()
                Left(FlutterChannelError(FlutterErrorCode.UNKNOWN.code, e.message ?: "", e.toString()))
            }
            callback(outcome)
        }

        when (name) {
            "get_app_environment" -> runBlock {
                return@runBlock getEnvironment(it)
            }
            "finish_activity" -> runBlock {
                it.finish()
                return@runBlock true
            }
            "bind_wechat" -> {
                val currentClickTime = System.currentTimeMillis()
                // Example: with mLastClickTime at 5000, a request at 5800 differs by 800, which is
                // not over TIME_INTERVAL, so it does not reach WechatHelper; one at 6200 passes
                // and becomes the new mLastClickTime.
                if (currentClickTime - mLastClickTime > TIME_INTERVAL) {
                    mLastClickTime = currentClickTime
                    WechatHelper.bindWechat(activity, object : WechatListener {
                        override fun onSuccess(user: User) {
                            val bind = user.bind
                            // The WeChat name is reported only when the returned user carries a
                            // WeChat binding; a null name is sent as an empty string.
                            if (bind != null && bind.wechat != null) {
                                runBlock { _ ->
                                    return@runBlock bind.wechat?.name.orEmpty()
                                }
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            // 1110: WeChat account bound by another user, 1112: user already bound to another account
                            when (errorCode) {
                                1110 -> ToastUtil.showShortResource(activity, R.string.wx_already_bind_by_other)
                                1112 -> ToastUtil.showShortResource(activity, R.string.user_already_bind_other_account)
                            }
                            try {
                                // Throwing and catching here builds the reported message
                                // "$errorCode-$message", so code 1110 with a null message is
                                // reported as "1110-null". The toast for 1110 or 1112 is shown
                                // first, and the error is reported for every code.
                                throw IllegalStateException("$errorCode-$message")
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                callback.invoke(Left(FlutterChannelError(FlutterErrorCode.UNKNOWN.code, e.message ?: "", e.toString())))
                            }
                        }

                    })


                }
            }
            "refresh_user" -> runBlock {
                // A null or unparseable value leaves the current user unchanged and still returns
                // true. The stored token is always replaced with Api.getToken().
                JsonHelper.fromJson<User>(value, User::class.java)?.let {
                    it.token = Api.getToken()
                    UserManager.setCurrentUser(it)
                }
                return@runBlock true

            }
            "get_local_user" -> runBlock {
                // blockingGet holds the calling thread until the Maybe finishes; under RxJava 2 a
                // Maybe that completes empty gives null.
                return@runBlock UserManager.userMaybe.blockingGet()
            }
            "bind_phone" -> runBlock {
                return@runBlock true
            }
            "current_page" -> runBlock {

                return@runBlock true
            }
            "get_home_header_config" -> runBlock {
                // The level is read by blocking on LevelsManager, and "isRecommend" is always
                // true.
                var headerConfig = mapOf(
                        "currentLevel" to LevelsManager.getCurrentLevel().blockingGet(),
                        "isRecommend" to true)
                SproutLog.i("get_home_header_config", headerConfig.toString())
                return@runBlock headerConfig
            }


            else -> return false
        }
        return true
    }

    private fun onBindPhoneError(activity: Activity, error: Throwable) {
        var e: Throwable = error
        // The cause checked below is the root cause when the error is a ProcessorException and the
        // error itself otherwise, so a LoginCancelled wrapped in a ProcessorException still gets
        // the cancel toast.
        val authError = if (e is ProcessorException) e else null
        var cause: Throwable? = authError?.let { authError.rootCause }
        if (cause == null) cause = e
        if (cause is LoginCancelled) {
            ToastUtil.showShortResource(activity, R.string.cancel_bind_phone)
        } else {
            // The app's own message for the exception is preferred; only when it is null is the
            // message derived from the same cause through RetrofitErrorHelper.
            val defaultMessage = e.russellExceptionMessage(activity)
            val message = defaultMessage
                    ?: RetrofitErrorHelper.fromThrowable(authError?.let { authError.rootCause } ?: e).error
            ToastUtil.showShort(activity, message.orEmpty())
        }
    }

    private fun getEnvironment(activity: Activity?): String {
        // The stored "APP_ENVIRONMENT" preference wins when it is non-empty; an empty or missing
        // value falls back to the constant below. The cast assumes a non-null activity.
        val ret = (activity as Context).appPreferences().getString("APP_ENVIRONMENT", "")
        if (!ret.isNullOrEmpty()) {
            return ret
        }
        return "PRODUCATION"
    }

    /**
     * Shape of the error body that network parses out of an error response's message.
     */
    data class LingoNetError(val errorCode: String, val errorMessage: String) : SPKeepable

    /**
     * method and host must match constant names of RequestType and HostType exactly, since network
     * looks them up with valueOf.
     */
    data class ArgumentsInfo(val path: String, val method: String, val params: JsonElement, val host: String) : SPKeepable
    data class RouteData(val url: String) : SPKeepable

    companion object {
        /**
         * Compared with Uri.scheme, which carries no "://", while the route constants below are
         * compared with Uri.host.
         */
        private const val NativePage = "sprout"
        private const val WebPage = "web://"
        private const val ROUTE_NATIVE_GAME = "game"
        private const val ROUTE_NATIVE_SETTING = "setup"
        private const val ROUTE_NATIVE_BIND_PHONE = "bind_phone"
        private const val ROUTE_MOBILE_SETTING = "mobileSetting"
        private const val ROUTE_NATIVE_MOLDOVA = "moldova"
        private const val NativeProSellChannel = "productList"
    }
}
