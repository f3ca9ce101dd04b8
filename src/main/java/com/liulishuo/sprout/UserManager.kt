/*
 * Keeps the current user in memory, backed by a JSON copy and an auth token in the user
 * preferences. init must run first, since it sets the lateinit context and restores any stored
 * user. Reads go to memory first, then fall back to the stored JSON and cache what they load.
 * logout clears several app modules, wipes user data through clearData and UserExtra.reset, then
 * opens a login screen.
 */
package com.liulishuo.sprout

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.WebStorage

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.coherence.bus.Bus
import com.liulishuo.sprout.analytics.UmsAnalytics
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.HomePopupUtils
import com.liulishuo.sprout.flutter.channels.FlutterLaunchBridge
import com.liulishuo.sprout.flutter.utils.GuideDialogManage
import com.liulishuo.sprout.instrument.CoherenceHelper
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.jsonparse.JsonHelper
import com.liulishuo.sprout.launcher.LauncherActivity
import com.liulishuo.sprout.launcher.LoginWayActivity
import com.liulishuo.sprout.launcher.SplashADManager
import com.liulishuo.sprout.notification.NotificationBlock
import com.liulishuo.sprout.russell.SproutLogin
import com.liulishuo.sprout.utils.AppUtil
import com.liulishuo.sprout.utils.FileUtils
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.sharedPreferences
import com.liulishuo.sprout.utils.userPrefs
import com.liulishuo.sprout.view.MiniMusicManager
import com.liulishuo.sprout.wxapi.ShareHelper
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.Maybe

import kotlin.properties.Delegates
import kotlin.system.exitProcess

@SuppressLint("StaticFieldLeak")
object UserManager : IUserManager {


    private const val USER_KEY = "user"
    private const val KEY_TOKEN = "token"

    private lateinit var context: Context
    private var userInfoStatusListener: UserInfoStatusListener? = null


    /**
     * This runs on each assignment; a login of 42 leads to SproutLog.setUser(context, 42). A
     * non-numeric login throws inside toLong, which is caught and printed, and the assignment
     * still stands. Null assignments are skipped here, and clearData resets the log user itself.
     */
    private val userDelegate =
        Delegates.observable<User?>(
            initialValue = null
        ) { _, _, newVal ->
            if (newVal != null) {
                try {
                    if (newVal.login.isNotEmpty()) {
                        SproutLog.d(
                            "setLogin",
                            newVal.login.toLong().toString()
                        )
                        SproutLog.setUser(context, newVal.login.toLong());
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    private var user: User? by userDelegate

    var children: Children? = null

    fun init(context: Context) {
        UserManager.context = context
        restoreUser()
    }

    fun setListener(listener: UserInfoStatusListener) {
        userInfoStatusListener = listener
    }

    override fun getToken(): String? {
        // Returns the empty string, not null, when no token was saved.
        return context.userPrefs().getString(KEY_TOKEN, "")
    }

    override fun setToken(token: String) {
        context.userPrefs().edit().putString(KEY_TOKEN, token).commit()
    }

    override fun isLoggedIn(): Boolean {
        // Checks memory only; restoreUser in init is what makes a stored user count as logged in.
        return user != null
    }

    override fun setCurrentUser(user: User) {
        UserManager.user = user
        persistUser(user)
    }

    override fun getUserMaybe(): Maybe<User> {
        // The block runs per subscription: an empty memory slot is refilled from preferences, and
        // with nothing stored the Maybe completes empty. After onSuccess, the Maybe emitter
        // ignores the trailing onComplete.
        return Maybe.create(
            {
                val currentUser = user
                if (currentUser == null) {
                    val user = loadUser()
                    if (user != null) {
                        UserManager.user = user
                        it.onSuccess(user)
                    }
                } else {
                    it.onSuccess(currentUser)
                }
                it.onComplete()
            }
        )
    }

    override fun getLastUser(): User? {
        return user
    }

    /**
     * Reads preferences on every call and, unlike getUserMaybe, leaves the in-memory user
     * unchanged.
     */
    override fun getCurrentUser(): User? {
        return loadUser()
    }

    fun clearData() {
        SproutLog.i("UserManager","clearData")
        // Does nothing unless a user is in memory, and user is nulled first, so a repeated call
        // returns at once.
        user?.let {
            SproutLog.i("UserManager","clearData，user != null")
            user = null

            AppUtil.killProcessByName(context, "com.liulishuo.sprout:webview")
            Thread(Runnable {
                WebStorage.getInstance().deleteAllData()
            }, "Thread-deleteWebStorage").start()
            UmsAnalytics.setUserId("")
            SproutLog.setUser(context, null)

            // Clearing removes both the user JSON and the token, while the invite flag below goes
            // to the general preferences, which are not cleared.
            context.userPrefs().edit().clear().commit()
            context.sharedPreferences().edit().putString("whether_need_show_invite_gift_red_point", "need_show").apply()
            FileUtils.clearUserData(context)
            FileUtils.clearFlutterAssets(context)

            UserExtra.reset()
            GuideDialogManage.isDialogShown = false
        }
    }

    //用户退出
    @Synchronized
    override fun logout() {
        SproutLog.i("UserManager", "logout")
        // Children are dropped even when there is no user to log out.
        children = null
        if (user == null) return

        CoherenceHelper.broadcastSender.logout()

        Bus.get().with("game_close_tag").postValue("")

        // 非主进程直接结束
        if (!AppUtil.isMainProcess(context)) {
            Handler(Looper.getMainLooper()).postDelayed({
                exitProcess(0)
            }, 300)
        } else {
            // These steps run before clearData, because clearData nulls user and refreshDmp reads
            // its id.
            DMPManager.refreshDmp(user?.id)
            MiniMusicManager.postRemoveMessage()
            HomePopupUtils.clearPopupImages()
            SplashADManager.deleteAdData()
            FlutterLaunchBridge.logout()
            user?.let {
                clearData()
                NotificationBlock.unSetup(context)

                // After 300 ms, the WeChat login screen opens only if it was the last way used
                // (default Phone_Num) and WeChat is installed; otherwise the launcher opens.
                // NEW_TASK is needed because context may be the application context, and together
                // with CLEAR_TASK it replaces the existing task.
                Handler(Looper.getMainLooper()).postDelayed({
                    SproutLog.i("UserManager_logout", "dispatchToLogin")
                    val lastLoginWay: String? =
                        context.sharedPreferences().getString("User_Last_Login_Way", "Phone_Num")
                    SproutLog.i("UserManager_logout", "the last login way is $lastLoginWay")

                    SproutLogin.initOneLogin(context.applicationContext)
                    if ("WeChat" == lastLoginWay && ShareHelper.isWeChatInstalled(context)) {
                        context.startActivity(Intent(context, LoginWayActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        })
                    } else {
                        context.startActivity(Intent(context, LauncherActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        })
                    }
                }, 300)
            }
        }
    }

    private fun boostDestroy() {
        try {
            SproutLog.d("", "flutter_boost want to boostDestroy")
            FlutterBoost.instance().boostDestroy()
        } catch (throwable: Exception) {
            SproutLog.e("", "flutter_boost boostDestroy error", throwable)
        }
    }


    private fun loadUser(): User? {
        // A missing entry passes an empty string to the parser. Any exception is logged, reported
        // through CrashReport and turned into null.
        return try {
            CommonJsonHelper.fromJson(context.userPrefs().getString(USER_KEY, ""), User::class.java)
        } catch (e: Exception) {
            SproutLog.e("UserManager", "load user Exception", e)
            CrashReport.postCatchedException(e)
            null
        }
    }

    interface UserInfoStatusListener{
        fun onLoginChanged(userLogin: String?)
    }

    private fun persistUser(user: User) {
        // apply writes in the background, while the listener hears the new login at once.
        context.userPrefs().edit().putString(USER_KEY, JsonHelper.toJson(user)).apply()
        userInfoStatusListener?.onLoginChanged(user.login)
    }

    fun updateToken(token: String?) {
        // Null or empty tokens are ignored, so the last saved token stays.
        if (!token.isNullOrEmpty()) {
            setToken(token)
        }
    }

    override fun saveUser(user: User) {
        // A saved token overrides the one on the incoming user; when none is saved, the user's own
        // token is kept.
        val token = this.getToken()
        if (!token.isNullOrEmpty()) {
            user.token = token
        }
        setCurrentUser(user)
    }

    fun restoreUser() {
        // Replaces the in-memory user with the stored one, or with null if none loads.
        user = getCurrentUser()
    }

}
