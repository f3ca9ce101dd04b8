/*
 * Rewires this process at runtime through Xposed method hooks so that actions that would leave the
 * game are handed to the outside app's callback component instead. hook installs six hooks in one
 * pass: it hides the keyboard in the game activity, turns restart, logout and most activity starts
 * into callbacks, exits the process when the game activity finishes, and forces punch-in off. The
 * hooks apply process-wide and stay until the process ends.
 */
package com.liulishuo.sprout.submarine

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.swift.sandhook.xposedcompat.XposedCompat
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers

object SubmarineHooker {
    const val TAG = "SubmarineHooker"

    var navHookText: String = ""

    fun hook(
        context: Context,
        componentName: ComponentName
    ) {
        // The application context is captured because the hook callbacks can fire long after the
        // passed activity has finished.
        val applicationContext = context.applicationContext

        // XposedCompat 的缓存目录
        XposedCompat.cacheDir = context.cacheDir
        navHookText = navHookText

        // 游戏页面隐藏软键盘
        XposedHelpers.findAndHookMethod(
            "android.app.Activity",
            context.classLoader,
            "onResume",
            object : XC_MethodHook() {
                // Runs before every Activity.onResume in the process; the exact class-name match
                // means only the game activity gets the always-hidden soft input mode.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    SubmarineIniter.iApi.getLogger().d(TAG, "${param.thisObject.javaClass}")
                    if (param.thisObject.javaClass.name == "com.liulishuo.sprout.game.GameActivity") {
                        (param.thisObject as Activity).window.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        )
                    }
                }
            })

        // 拦截重启游戏
        XposedHelpers.findAndHookMethod(
            "com.liulishuo.sprout.game.GameActivity",
            context.classLoader,
            "restartTheGame",
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // returnEarly skips the real restartTheGame, so the outside app receives a
                    // restartGame callback instead of the game restarting itself.
                    param.returnEarly = true
                    SubmarineIniter.iApi.getLogger().d(TAG, "restartGame")
                    Utils.launchCallback(applicationContext, componentName, "restartGame")
                }
            })

        XposedHelpers.findAndHookMethod(
            "android.app.Activity",
            context.classLoader,
            "finish",
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    SubmarineIniter.iApi.getLogger().d(TAG, "${param.thisObject.javaClass}")
                    // Matched by exact class name, so a subclass would not trigger this; the exit
                    // happens before finish runs, so no other screen of this app is shown.
                    if (param.thisObject.javaClass.name == "com.liulishuo.sprout.game.GameActivity") {
                        // 游戏页面关闭时退出进程
                        Runtime.getRuntime().exit(0)
                    }
                }
            })

        // loginout
        XposedHelpers.findAndHookMethod(
            "com.liulishuo.sprout.UserManager",
            context.classLoader,
            "logout",
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    super.beforeHookedMethod(param)
                    SubmarineIniter.iApi.getLogger().d("ActivityHooker", "UserManager.logout thread name = ${Thread.currentThread().name}")
                    // Whatever UserManager.logout would do is skipped; the outside app handles
                    // logout through the callback.
                    param.returnEarly = true
                    Utils.launchCallback(applicationContext, componentName, "logout")
                }
            })

        // navigate
        XposedHelpers.findAndHookMethod(
            Activity::class.java,
            "startActivityForResult",
            Intent::class.java,
            Int::class.javaPrimitiveType,
            Bundle::class.java,
            object : XC_MethodHook() {
                // Hooks the three-argument startActivityForResult, which Activity.startActivity
                // also goes through, so most navigation from an activity passes here.
                override fun beforeHookedMethod(param: MethodHookParam) {
                    super.beforeHookedMethod(param)
                    val intent = param.args[0] as Intent
                    SubmarineIniter.iApi.getLogger().d("ActivityHooker", intent.toString())
                    val component = intent.component

                    // Three targets pass through: the game activity, the callback component itself
                    // and Dexter's permission activity in this app; anything else, including an
                    // intent with no component, is blocked and forwarded. For example an intent
                    // for WebActivityNative becomes a navigate callback carrying its extras, and
                    // any other class becomes openActivity.
                    if ("com.liulishuo.sprout.game.GameActivity" != component?.className
                        && componentName != intent.component
                        && ComponentName(
                            applicationContext,
                            "com.karumi.dexter.DexterActivity"
                        ) != intent.component
                    ) {
                        param.returnEarly = true

                        val callbackName =
                            if (component?.className == "com.liulishuo.sprout.web.WebActivityNative") {
                                "navigate"
                            } else {
                                "openActivity"
                            }

                        Utils.launchCallback(
                            applicationContext,
                            componentName,
                            callbackName,
                            intent.extras
                        )
                    } else {
                        // 拉起 Game 不拦截, 响应 dispatch 回调不拦截
                    }
                }
            }
        )


        // 禁止打卡
        XposedHelpers.findAndHookMethod(
            "com.liulishuo.sprout.jsbridge.AppJsBridge",
            context.classLoader,
            "getCanPunchIn",
            object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    super.beforeHookedMethod(param)
                    // Setting result in the before-hook makes getCanPunchIn return false without
                    // running its body.
                    param.result = false
                }
            })

    }
}
