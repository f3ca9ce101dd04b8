/*
 * Connects the Havok push layer to the OPPO PushManager. setup reads the app key and secret from
 * the manifest meta-data and passes them, with a result callback, to PushManager's a. When that
 * callback reports code 0, it sets `registered` and calls register. The `registered` flag gates
 * teardown, the alias and tag calls, and register, so none of them touch PushManager before that
 * callback succeeds. register forwards the value from vP to the global Havok callback. The
 * binding, alias setting, enabling, event reporting, connect and debug-mode overrides do nothing.
 */
package com.liulishuo.sprout.notification

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.coloros.mcssdk.PushManager
import com.liulishuo.havok.Havok
import com.liulishuo.havok.HavokBridge
import com.liulishuo.havok.HavokCallback
import com.liulishuo.havok.HavokLog
import com.liulishuo.havok.oppo.OppoPushCallback

class SproutOppoHavokBridge : HavokBridge {

    companion object {
        private const val TAG = "OppoHavokBridge"
        private const val APP_KEY_META_NAME = "OPPO_APP_KEY"
        private const val APP_SECRET_META_NAME = "OPPO_APP_SECRET"

        /**
         * Reads a string from the application's manifest meta-data and trims leading and trailing
         * characters up to and including the space character. It returns null when the package
         * lookup fails, when the bundle is absent or when the key is missing.
         */
        private fun getMetaData(context: Context, key: String): String? {
            try {
                val appInfo: ApplicationInfo =
                        context.packageManager.getApplicationInfo(
                                context.packageName,
                                PackageManager.GET_META_DATA
                        )
                return appInfo.metaData?.getString(key)?.trim { it <= ' ' }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return null
        }
    }

    /**
     * Starts false and becomes true only in the success branch of the push callback. It is
     * volatile so that the write made inside the callback is seen by the other methods on any
     * thread.
     */
    @Volatile private var registered = false

    override fun setup(application: Application, callback: HavokCallback) {
        val context: Context = application
        // Missing meta-data fails setup at once. OPPO_APP_KEY goes in as appKey and OPPO_APP_SECRET
        // as appSecret.
        val appKey = getMetaData(context, APP_KEY_META_NAME) ?: throw RuntimeException("Please define Oppo APPID")
        val appSecret = getMetaData(context, APP_SECRET_META_NAME) ?: throw RuntimeException("Please define Oppo APPKEY")
        PushManager.getInstance().a(
                context,
                appKey,
                appSecret,
                object : OppoPushCallback() {
                    override fun onRegister(code: Int, msg: String?) {
                        if (code == 0) {
                            HavokLog.d(TAG, "Oppo Push register success")
                            // This must be set before register is called, because register returns
                            // at once while the flag is false.
                            registered = true
                            register(application)
                        } else {
                            HavokLog.d(TAG, "Oppo push register error : $msg")
                        }
                    }
                }
        )
    }

    override fun teardown(context: Context) {
        if (registered) {
            PushManager.getInstance().vR() // 解注册
        }
    }

    override fun bindAlias(token: String, context: Context) {
    }

    override fun setAlias(context: Context, token: String) {
    }

    /**
     * Returns false until registration has succeeded. After that it passes the alias as a
     * one-element list to r and reports true without checking the outcome.
     */
    override fun isAliasSet(context: Context, alias: String): Boolean {
        if (!registered) return false
        PushManager.getInstance().r(listOf(alias))
        return true
    }

    override fun isTagSet(context: Context, tag: String): Boolean {
        if (!registered) return false
        PushManager.getInstance().setTags(listOf(tag))
        return true
    }

    override fun setPushEnabled(enabled: Boolean, context: Context) {
    }

    override fun register(context: Context) {
        if (!registered) return
        // A null from vP ends the call with IllegalAccessError. A non-null value goes to the Havok
        // callback, and nothing happens if no callback is set.
        val registerId: String = PushManager.getInstance().vP()
                ?: throw IllegalAccessError("Oppo get Register Id failed!")
        val havok = Havok.getImpl()
        havok.callback?.onNotificationArrived(registerId)
    }

    override fun reportEvent(event: String, extra: String?, context: Context) {
    }

    override fun connect(activity: Activity) {
    }

    override fun setDebugMode(enabled: Boolean) {
    }

    override fun getName(): String = "oppo"
}
