/*
 * Entry activity for an outside launcher: it goes on only when the system-recorded referrer host
 * equals the one allowed package, reads token, user and a two-part callback component from the
 * intent, then asks the host API to launch the game. On success it installs the method hooks aimed
 * at that callback component; on launch failure it sends a dispatchError callback. Every path ends
 * with this activity finishing itself.
 */
package com.liulishuo.sprout.submarine

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

/**
 * 潜射
 *
 * 1. 只允许潜射应用调用
 * 2. 解析参数
 * 3. 注入代码
 * 4. 拉起游戏
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
class SubmarineDispatchActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "SubmarineDispatchActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isAllow()) {
            val token = intent.getStringExtra("token")
            // A missing user becomes an empty string, while a missing token ends the launch below.
            val user = intent.getStringExtra("user") ?: ""
            SubmarineIniter.iApi.getLogger().d(
                TAG,
                "from outside user:$user, token:${if (token == null) null else "***"}"
            )
            val callbackStrs = intent.getStringArrayExtra("callbackActivity")
            // callbackActivity must hold exactly a package name then a class name, which become
            // ComponentName(pkg, cls); any other size, like a missing token, logs the same message
            // and finishes.
            if (token == null || callbackStrs == null || callbackStrs.size != 2) {
                SubmarineIniter.iApi.getLogger().e(TAG, "token is null")
                finish()
                return
            }
            val mainActivity = ComponentName(callbackStrs[0], callbackStrs[1])
            SubmarineIniter.iApi.launchGame(
                this@SubmarineDispatchActivity,
                token,
                user,
                object : IApi.Callback {
                    override fun success() {
                        SubmarineIniter.iApi.getLogger().d(TAG, "launch game success")
                        // Hooks are installed only after the game launched, so its later
                        // navigation, restart and logout are routed to mainActivity.
                        SubmarineHooker.hook(this@SubmarineDispatchActivity, mainActivity)
                        this@SubmarineDispatchActivity.finish()
                    }

                    override fun error(e: Throwable?) {
                        SubmarineIniter.iApi.getLogger().e(TAG, "launch game error", e)
                        this@SubmarineDispatchActivity.finish()
                        Utils.launchCallback(applicationContext, mainActivity, "dispatchError")
                    }
                })
        } else {
            SubmarineIniter.iApi.getLogger().e(TAG, "call from ${referrer?.host} is not allowed")
            finish()
        }
    }

    /**
     * Activity.getReferrer prefers EXTRA_REFERRER and EXTRA_REFERRER_NAME in the intent over the
     * system record, so both are removed before reading it; a null referrer or any other host
     * fails the check.
     */
    private fun isAllow(): Boolean {
        // 只认系统记录的调用方, 不认 Intent 中携带的 referrer
        intent.removeExtra(Intent.EXTRA_REFERRER)
        intent.removeExtra(Intent.EXTRA_REFERRER_NAME)
        return "com.liulishuo.submarine" == referrer?.host
    }
}
