/*
 * Forwards an incoming URI to a native page when the user is logged in, and otherwise opens
 * SplashActivity. The activity finishes in onCreate on every path. PageRouter.openNativePage
 * reports whether it handled the URI string.
 */
package com.liulishuo.sprout.launcher

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.liulishuo.sprout.R
import com.liulishuo.sprout.UserManager
import com.liulishuo.sprout.flutter.PageRouter
import com.liulishuo.sprout.utils.SproutLog

internal class DispatchActivity : AppCompatActivity() {

    companion object {
        private val TAG = "DispatchActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transprant)
        val data = intent.data
        // Stays false when the intent has no data, the user is logged out, or the router rejects
        // the URI; each of these cases falls back to the splash screen.
        var dispatched = false
        if (data != null) {
            val router = data.toString()
            if (isLogin()) {
                dispatched = PageRouter.openNativePage(this, router)
                if (dispatched) {
                    SproutLog.d(
                        TAG,
                        "dispatch to $router success"
                    )
                } else {
                    SproutLog.d(
                        TAG,
                        "dispatch to $router error"
                    )
                }
            }
        }
        if (!dispatched) {
            startActivity(Intent(this, SplashActivity::class.java))
        }
        finish()
    }

    private fun isLogin(): Boolean {
        return UserManager.isLoggedIn()
    }
}
