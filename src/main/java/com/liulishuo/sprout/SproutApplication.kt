/*
 * Starts up the app process: onCreate brings up storage, crash capture, configuration, logging,
 * networking, sign-in, analytics and third-party SDKs in a fixed order, and several steps run only
 * in the main or game process. The privacy process stops after MMKV and the WebView directory
 * setup. A single user value is read once and given to crash reporting and analytics. Dagger
 * injection near the end of onCreate fills actInjector, which activityInjector hands to
 * dagger.android. The companion exposes the context stored at the start of onCreate.
 */
package com.liulishuo.sprout

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.multidex.MultiDex
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.liulishuo.cert_pinner.CertKeyPinnerApi
import com.liulishuo.dmp.report.DMP
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadHelper
import com.liulishuo.lingoplayer.LingoPlayerConfig
import com.liulishuo.russell.AuthenticationResult
import com.liulishuo.russell.ProcessorException
import com.liulishuo.russell.unwrap
import com.liulishuo.russell.network.RussellException
import com.liulishuo.russell.ui.DMPTracker
import com.liulishuo.russell.ui.RussellTracker
import com.liulishuo.russell.ui.setAuthEnv
import com.liulishuo.russell.ui.real_name.Login
import com.liulishuo.russell.ui.real_name.NavigationActivity
import com.liulishuo.share.LingoShare
import com.liulishuo.share.util.ShareLog
import com.liulishuo.sprout.aix.JSBindingManager
import com.liulishuo.sprout.analytics.GroundMonitor
import com.liulishuo.sprout.analytics.UmsAnalytics
import com.liulishuo.sprout.analytics.UmsHelper
import com.liulishuo.sprout.api.Api
import com.liulishuo.sprout.api.AuthHandler
import com.liulishuo.sprout.api.applyCertPinner
import com.liulishuo.sprout.base.AppModule
import com.liulishuo.sprout.base.DaggerAppComponent
import com.liulishuo.sprout.crashpad.SproutCrashManager
import com.liulishuo.sprout.flutter.FlutterDispatcher
import com.liulishuo.sprout.game.CocosLogHelper
import com.liulishuo.sprout.homepage.PageInfoHelper
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.launcher.OneTapHelper
import com.liulishuo.sprout.launcher.OneTapLoginCallBack
import com.liulishuo.sprout.network.OkHttpProvider
import com.liulishuo.sprout.network.createPlayerBuilder
import com.liulishuo.sprout.notification.NotificationBlock
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.sensorsdata.SensorsEventHelper
import com.liulishuo.sprout.setuppage.AppInfoHelper
import com.liulishuo.sprout.submarine.SubmarineIniter
import com.liulishuo.sprout.submarine.SubmarineIniterApi
import com.liulishuo.sprout.update.UpdateManager
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.Config
import com.liulishuo.sprout.utils.DiskInspector
import com.liulishuo.sprout.utils.NetWatchdog
import com.liulishuo.sprout.utils.SproutAppConfig
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.ToastUtil
import com.liulishuo.sprout.utils.UserAgentUtil
import com.liulishuo.sprout.utils.appPreferences
import com.liulishuo.sprout.web.WebActivityHelper
import com.liulishuo.ums.UmsEvent
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.tencent.smtt.sdk.QbSdk
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasActivityInjector
import io.reactivex.plugins.RxJavaPlugins
import javax.inject.Inject
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import rx.android.schedulers.AndroidSchedulers

class SproutApplication : Application(), HasActivityInjector {

    /**
     * Filled only by the DaggerAppComponent inject call in onCreate. The privacy process returns
     * before that call, so reading this there throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var actInjector: DispatchingAndroidInjector<Activity>

    /**
     * Set by whichever screen shows one-tap login. The UI registered in initRussell forwards each
     * event here, and when this is null the event is dropped.
     */
    var oneTapCallBack: OneTapLoginCallBack? = null

    override fun activityInjector(): AndroidInjector<Activity> {
        return actInjector
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        val context: Context?
            get() = appContext

        /**
         * Casts the stored context, so it fails with an exception before onCreate has run. It
         * relies on applicationContext being this Application object.
         */
        val instance: SproutApplication
            get() = appContext as SproutApplication
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate
        // touches them.
        MultiDex.install(base)
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // Shadows the companion field, so every appContext below in onCreate is this Application
        // rather than the stored Context.
        val appContext = this
        // Placed before the privacy-process return, so that process gets MMKV storage too.
        MMKV.initialize(appContext)
        // Must run before anything in this process creates a WebView, because the data directory
        // suffix can no longer be set once WebView is initialized.
        setWebViewDataSuffix()
        if (AppUtil.isPrivacyProcess(appContext)) {
            return
        }
        // Installed before the remaining setup so crashes in later steps are captured. It also
        // comes before the old-Android exit.
        initCrashPad(appContext)
        exitOnOldAndroid()
        FlutterDispatcher.initialize(this)

        // Must precede SproutLog.init, which reads the Thanos host, and initDmp, which reads
        // Config.isProduction.
        loadConfig(appContext)

        // Installed before the first client is built: each client takes the pinner when built.
        CertKeyPinnerApi(appContext).init()

        SproutLog.init(appContext, false, OkHttpClient.Builder().applyCertPinner())

        UserManager.init(appContext)

        UpdateManager.checkAppCompatible(appContext)

        initX5()

        CrashManager.init(appContext)

        // The same user value goes to CrashManager, UmsAnalytics and Sensors.
        val user = UserManager.userMaybe.blockingGet()
        // blockingGet on the line above holds the main thread until UserManager.userMaybe emits or
        // completes, and an empty Maybe gives null, which is passed on unchanged.
        CrashManager.setUser(user)

        LevelsManager.init(appContext)

        if (AppUtil.isMainProcess(appContext)) {
            initRussell()
        }

        initGroundMonitor()

        // Errors RxJava cannot deliver to a subscriber are logged here instead of going to
        // RxJava's default handling, which rethrows them on the current thread.
        RxJavaPlugins.setErrorHandler { t ->
            SproutLog.e("RxJavaPlugins", "handle all rxjava error ", t)
        }

        initShare()

        SproutAppConfig.init(this)

        initApi()

        NotificationBlock.init(appContext)

        // The maker's aiH builds a new client from OkHttpProvider's builder on every call, so
        // downloads share that builder's settings.
        FileDownloader.a(appContext, object : FileDownloadHelper.OkHttpClientCustomMaker {
                override fun aiH(): OkHttpClient {
                    return OkHttpProvider
                            .createClientBuilder()
                            .build()
                }
            })

        // Analytics start only in the main process and receive the same user read above, which may
        // be null.
        if (AppUtil.isMainProcess(appContext)) {
            UmsAnalytics.init(this, user)
            SensorsEventHelper.initSensors(this, user)
        }

        if (AppUtil.isGameProcess(appContext)) {
            CocosLogHelper.enableLog()
        }

        JSBindingManager.init(appContext)

        NetWatchdog.init(appContext)

        // Runs after Api and SproutAppConfig are set up, and it must come before any activity asks
        // activityInjector for injection.
        DaggerAppComponent.builder()
            .appModule(AppModule(this))
            .build()
            .inject(this)

        CoherenceHelper.init(appContext)

        SproutLog.d("SproutApplication", "onCreate")

        SproutLog.d("PhoneInformation", UserAgentUtil.getUserAgent(appContext))

        initLingoPlayer()

        // Comes after initApi because it builds its client inside Api.run, and after loadConfig
        // because it reads Config.isProduction.
        initDmp()

        SubmarineIniter.init(SubmarineIniterApi)

        if (AppUtil.isMainProcess(appContext)) {
            DiskInspector.init()
        }

        logGlesSupport()

        if (AppUtil.isMainProcess(appContext)) {
            PageInfoHelper.init(this)
        }
    }

    private fun logGlesSupport() {
        val info = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo
        // reqGlEsVersion keeps the major version in the upper 16 bits, so shifting right by 16
        // leaves only the major: 0x00030002 (3.2) gives 3.
        val glesVersion = info.reqGlEsVersion.ushr(16)
        UmsHelper.trackAction("gles_support_info", mapOf(
                "support_version" to glesVersion.toString()
        ))
    }

    /**
     * Gives the player an OkHttp data source built from the player-specific builder, then picks
     * the codec from a stored preference. A missing preference reads as false and selects hardware
     * decoding.
     */
    private fun initLingoPlayer() {
        LingoPlayerConfig.setDataSourceFactory(OkHttpDataSourceFactory(
                OkHttpProvider
                        .createPlayerBuilder()
                        .build(), "sprout_android_lingo_player"
        ))

        val sp = appPreferences()
        val isSoftDecode = sp.getBoolean("player_decode_status", false)
        if (isSoftDecode) {
            LingoPlayerConfig.setCodecType(LingoPlayerConfig.CodecType.SoftWare)
        } else {
            LingoPlayerConfig.setCodecType(LingoPlayerConfig.CodecType.Hardware)
        }
    }

    private fun exitOnOldAndroid() {
        // Below API 21 the process ends with status 0 right after crash capture is set up, so no
        // later step runs on those devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            exitProcess(0)
        }
    }

    private fun initGroundMonitor() {
        GroundMonitor.init(this)
    }

    private fun initApi() {
        Api.init(this)
        Api.setAuthHandler(object : AuthHandler {
            override fun logout() {
                // Waits 1500 ms on the main looper, then checks again. The logout only goes ahead
                // if a user is still signed in, so a logout within the delay leaves nothing to do.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (UserManager.isLoggedIn) {
                        UserManager.logout()
                        SproutLog.d("AuthHandler", "logout")
                        AndroidSchedulers.mainThread().createWorker().schedule {
                            ToastUtil.showShortResource(this@SproutApplication, R.string.logout_hint)
                        }
                    }
                }, 1500)
            }

            // Read afresh from UserManager on every call, so a logout or new sign-in shows up on
            // the next request. It returns null when UserManager holds no token.
            override fun getToken(): String? {
                val token = UserManager.token
                SproutLog.d("AuthHandler", "getToken")
                return token
            }
        })
    }

    private fun initShare() {
        LingoShare
                .getInstance()
                .init(
                        this, "YOUR_WECHAT_APP_ID",
                        "",
                        "",
                        "YOUR_WECHAT_APP_SECRET"
                )
        // All five log levels are passed straight to SproutLog with the same tag and message, so
        // share output ends up in the app's own log.
        ShareLog.setLog(object : ShareLog.Log {
            override fun v(tag: String, msg: String) {
                SproutLog.v(tag, msg)
            }

            override fun e(tag: String, msg: String, tr: Throwable?) {
                SproutLog.e(tag, msg, tr)
            }

            override fun i(tag: String, msg: String) {
                SproutLog.i(tag, msg)
            }

            override fun d(tag: String, msg: String) {
                SproutLog.d(tag, msg)
            }

            override fun w(tag: String, msg: String) {
                SproutLog.w(tag, msg)
            }
        })
    }

    private fun initX5() {
        // Only when X5 is enabled: the SDK may download over mobile data, and AdvanceLoadX5Service
        // is started to load it ahead of first use.
        if (WebActivityHelper.isX5Enabled()) {
            QbSdk.setDownloadWithoutWifi(true)
            startService(Intent(this, AdvanceLoadX5Service::class.java))
        }
    }

    private fun initRussell() {
        // One-tap login is set up only for a user who is already signed in. setAuthEnv always runs
        // after it.
        if (UserManager.isLoggedIn) {
            SproutLogin.initOneLogin(this)
        }
        setAuthEnv(Login, SproutLogin)
        RussellTracker.tracker = object : RussellTracker {
            // Values are turned into strings. The category is dropped for pages and kept for
            // actions.
            override fun page(category: String, name: String, params: Map<String, Any?>) {
                UmsEvent.trackEvent(name, params.mapValues { it.value.toString() })
            }

            override fun action(category: String, name: String, params: Map<String, Any?>) {
                UmsEvent.trackCategoryEvent(name, category, params.mapValues { it.value.toString() })
            }
        }

        // 非 RussellException 的错误先上报，再交给原有的处理
        val current = NavigationActivity.errorHandler
        NavigationActivity.errorHandler = { activity: NavigationActivity, throwable: Throwable ->
            ((throwable as? ProcessorException)?.unwrap() ?: throwable).let {
                if (it !is RussellException) {
                    SproutLog.e("RussellException", "RussellException", throwable)
                    CrashReport.postCatchedException(throwable)
                }
            }
            current(activity, throwable)
        }

        // Registered once in the main process. Each callback forwards to oneTapCallBack at the
        // moment it fires, so a screen can swap that field later without registering again.
        OneTapHelper.registerLoginUI(object : OneTapLoginCallBack {
            override fun onChangeLoginWay() {
                oneTapCallBack?.onChangeLoginWay()
            }

            override fun onWechatClick() {
                oneTapCallBack?.onWechatClick()
            }

            override fun onAuthorizeClick() {
                oneTapCallBack?.onAuthorizeClick()
            }

            override fun onError(error: Throwable) {
                oneTapCallBack?.onError(error)
            }

            override fun onWechatLoginSuccess(result: AuthenticationResult) {
                oneTapCallBack?.onWechatLoginSuccess(result)
            }
        })
    }

    private fun initDmp() {
        // Logging is on outside production. The client gets dmpValidToken from Api's scope and
        // then the cert pinner, so pinning covers DMP traffic too.
        DMP.init(
                this,
                "sprout",
                DMP.DMPInitParams(
                        openLog = !Config.isProduction
                ),
                Api.run { OkHttpClient.Builder().dmpValidToken() }.applyCertPinner().build()
        )
        // Warnings go only to DMP's own tracker, while events go both there and to UMS.
        DMPTracker.setTracker(object : DMPTracker {
            override fun trackWarn(name: String, params: Map<String, String>) {
                DMPTracker.Warn.trackWarn(name, params)
            }

            override fun trackEvent(name: String, params: Map<String, String>) {
                DMPTracker.Warn.trackEvent(name, params)
                UmsEvent.trackEvent(name, params)
            }
        })
    }

    private fun loadConfig(context: Context) {
        // Missing keys fall back to an empty string, or "undefine" for the build variant. Because
        // a default is passed, the non-null assertion holds for the values read here.
        Config.setEnvironment(context.appPreferences().getString("APP_ENVIRONMENT", "")!!)
        Config.setBuildFlavor(context.appPreferences().getString("DEV_SWITCH", "")!!)
        val buildVariantName = context.appPreferences().getString("BETA_SWITCH", "undefine")!!
        Config.setBuildVariant(buildVariantName)
        Config.setPreRelease(context.appPreferences().getBoolean("WEB_PRE_PRODUCTION_HOST_SWITCH", false))
        GlobalConstants.updateRequired = context.appPreferences().getBoolean("isLogined", false)
    }

    private fun initCrashPad(context: Context) {
        // The listener runs when crash handling starts. It attaches the last user's login when one
        // exists and always attaches device info.
        SproutCrashManager.setOnCrashHandleStartListener(object : SproutCrashManager.CrashHandleStartListener {
            override fun onCrashHandleStart() {
                UserManager.lastUser?.login?.let {
                    SproutCrashManager.setUserId(it)
                }
                SproutCrashManager.setExtra(AppInfoHelper.getDeviceInfo(context))
            }
        })

        SproutCrashManager.init(this, OkHttpUploader())
    }

    /**
     * 在 9.0 以上设置 WebView 目录后缀
     * */
    private fun setWebViewDataSuffix() {
        val appContext = this
        // Only secondary processes on Android 9 and later get a suffix, since those versions do
        // not let two processes share one WebView data directory. An empty process name falls back
        // to a fixed suffix.
        if (!AppUtil.isMainProcess(appContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = AppUtil.getProcessName(appContext)
            if (processName.isEmpty()) {
                WebView.setDataDirectorySuffix("com.liulishuo.sprout.third")
            } else {
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }
}
