/*
 * Singleton AuthContext that sets up russell sign-in for the app. It reads the environment from
 * preferences once, picks the base URL on each request, builds the OkHttp network lazily, and
 * wraps the prelude in real-name, result-to-Intent, phone-number and pass-through steps. Its init
 * block switches off debug and writes WeChat settings into PredefStorage the first time the object
 * is accessed. initOneLogin sets up the OneLogin carrier SDK, and a flag makes later calls return
 * without doing anything.
 */
package com.liulishuo.sprout.russell

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.geetest.onelogin.OneLoginHelper
import com.liulishuo.russell.AppIdKind
import com.liulishuo.russell.AuthContext
import com.liulishuo.russell.AuthContextPrelude
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.api.predef.PredefStorage
import com.liulishuo.russell.decorateAuthContext
import com.liulishuo.russell.network.AuthNetwork
import com.liulishuo.russell.okhttp3.OkHttp3Api
import com.liulishuo.russell.ui.phone_auth.ali.withRealName
import com.liulishuo.russell.ui.real_name.withPhoneNumberIntent
import com.liulishuo.russell.ui.withResultTransform
import com.liulishuo.sprout.GlobalConstants
import com.liulishuo.sprout.SproutApplication
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.launcher.TransparentActivity
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DeviceUtil
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.utils.shouldSkipOneLogin
import io.reactivex.Single
import java.io.Serializable
import java.util.HashMap

/**
 * the AuthContext
 */
@SuppressLint("StaticFieldLeak")
object SproutLogin : AuthContext {

    /**
     * Throws NullPointerException when the object is first accessed if the application context has
     * not been set yet.
     */
    private val context = SproutApplication.context!!

    /**
     * Read only once, when the object is initialised, so later preference changes are not seen
     * here.
     */
    private val environment = context.appPreferences()
        .getString("APP_ENVIRONMENT", "")!!

    fun getEnvironment() = environment

    override val Context.deviceId: String get() = DeviceUtil.getDeviceId(context)

    /**
     * The sign-in server: the app's config host when APP_ENVIRONMENT names a base URL (the local
     * stand-in), otherwise russell's dev or production server for the environment. Read at each
     * request, so it follows the config.
     */
    override val baseURL: String
        get() = if (Config.currentEnvironment == Config.ENV_LOCAL) {
            Config.accountHost.removeSuffix("/")
        } else {
            AuthContext.baseUrlFor(isTestEnvironment())
        }

    override val appIdKind: AppIdKind get() = AppIdKind.SPROUT

    /**
     * NONE means no synchronisation, so the client may be built more than once if threads first
     * read this at the same time.
     */
    override val network: AuthNetwork by lazy<AuthNetwork>(LazyThreadSafetyMode.NONE) {
        OkHttp3Api.create(okHttpClient = Api.getRussellOkHttpClient())
    }

    // the environment check has no effect on the pool id
    override val poolId: String = run {
        isTestEnvironment()
        "YOUR_RUSSELL_POOL_ID"
    }

    /**
     * decorate the prelude activity.
     */
    override val prelude: AuthContextPrelude = super.prelude
        .let {
            // The steps wrap in this order, so each later let decorates the prelude built by the
            // earlier ones.
            withRealName(it)
        }
        .let {
            // The result map is copied into a HashMap so it can be put as a Serializable extra
            // under AuthenticationResult's canonical class name.
            withResultTransform(it) { authenticationResult ->
                Single.just(
                    Intent().putExtra(
                        AuthenticationResult::class.java.canonicalName,
                        HashMap(authenticationResult.map) as Serializable
                    )
                )
            }
        }
        .let {
            // The phone-number step always launches TransparentActivity, whatever input it gets.
            withPhoneNumberIntent(it) { _ ->
                Single.just(Intent(this, TransparentActivity::class.java))
            }
        }
        .let {
            // Pass-through decorator that calls next() without changing anything.
            decorateAuthContext(it) { _, next ->
                next()
            }
        }

    init {
        AuthContext.debug = false

        // Loads the stored constants, overwrites only the WeChat fields, then saves them, so the
        // other stored values are kept.
        PredefStorage.run {
            val constants = this.load()

            constants.wechat.run {
                this.appId = "YOUR_WECHAT_APP_ID"
                this.scope = "snsapi_userinfo"
                this.state = "sprout_wx_login"
            }

            this.save(constants)
        }
    }

    /**
     * An empty value counts as production, and so does exactly "PRODUCATION"; any other value, for
     * example "DEV", counts as a test environment.
     */
    private fun isTestEnvironment() =
        environment.isNotEmpty() && environment != "PRODUCATION"

    private var oneLoginInitialized: Boolean = false
    fun initOneLogin(context: Context) {
        if (!oneLoginInitialized) {
            val secret = GlobalConstants.loadEncodedPayload()
            // Only the length of the secret is logged, as asterisks, so its content is not written
            // to the log.
            SproutLog.i("the_ali_login_secret_is", "*".repeat(secret.length))
            // When the SDK is skipped, the flag below is still set, so a later call will not try
            // again.
            if (!shouldSkipOneLogin()) {
                OneLoginHelper.with()
                    .setLogEnable(true) //是否打印log信息
                    .addOpAppInfo(
                        "cm",
                        "YOUR_CM_APP_ID",
                        "YOUR_CM_APP_KEY",
                        5000
                    )
                    .addOpAppInfo(
                        "cu",
                        "YOUR_CU_APP_ID",
                        "YOUR_CU_APP_KEY",
                        5000
                    )
                    .addOpAppInfo("ct", "YOUR_CT_APP_ID", "YOUR_CT_APP_KEY", 5000)
                    .init(SproutApplication.instance, "YOUR_ONELOGIN_APP_ID")
                    .register(null, 5000)
            }
            oneLoginInitialized = true
        }
    }
}
