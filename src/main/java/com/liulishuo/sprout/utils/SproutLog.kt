/*
 * Routes app logging into the Thanos SDK. init first points the SDK at a host, then initialises it
 * with the device id and a debug or release app key. It also ties performance monitoring to the
 * foreground and background events reported by UmsGroundListener. The level methods forward to
 * getApi(), and log maps an Android priority onto them.
 */
package com.liulishuo.sprout.utils

import android.content.Context
import android.util.Log
import com.liulishuo.sprout.analytics.UmsGroundListener
import com.liulishuo.thanossdk.ThanosConfig
import com.liulishuo.thanossdk.api.getApi
import com.liulishuo.thanossdk.hostKey
import com.liulishuo.thanossdk.putValue
import okhttp3.OkHttpClient

object SproutLog {

  fun init(context: Context, debug: Boolean, builder: OkHttpClient.Builder) {
    // The environment's Thanos host (a backend on this machine), else the SDK's own one; set
    // before init, whose config request goes to it.
    ThanosConfig.from(context).edit { Config.thanosHost?.let { putValue(hostKey, it) } ?: remove("host") }
    // The debug flag both picks the app key and is passed on to the SDK.
    getApi().init(
        context,
        "sprout",
        DeviceUtil.getDeviceId(context),
        if (debug) "YOUR_DEBUG_APP_KEY" else "YOUR_RELEASE_APP_KEY",
        null,
        builder,
        debug
    )
    // Monitoring runs only while the app is in the foreground: it starts on each foreground event
    // and stops on each background event.
    UmsGroundListener.getInstance().addListener(object : UmsGroundListener.GroundListener {
      override fun onForeground() {
        getApi().startPerformanceMonitoring()
      }

      override fun onBackground() {
        getApi().stopPerformanceMonitoring()
      }
    })
  }

  fun setUser(context: Context, userId: Long?) {
    getApi().updateUserId(context, userId)
  }

  fun v(tag: String, msg: String) {
    getApi().logVerbose(tag, msg)
  }

  fun d(tag: String, msg: String) {
    getApi().logDebug(tag, msg)
  }

  fun i(tag: String, msg: String) {
    getApi().logInfo(tag, msg)
  }
  fun w(tag: String, msg: String) {
    getApi().logWarning(tag, msg)
  }
  fun e(tag: String, msg: String) {
    e(tag, msg, null)
  }

  /**
   * The throwable's trace goes to logcat through printStackTrace and is also appended to the
   * message sent to logError. For null, nothing is printed and Log.getStackTraceString yields no
   * trace.
   */
  fun e(tag: String, msg: String, e: Throwable?) {
    e?.printStackTrace()
    getApi().logError(tag, "$msg ${Log.getStackTraceString(e)}")
  }


  /**
   * Only VERBOSE to WARN reach the SDK. ERROR, ASSERT or any other value is written to logcat
   * alone through Log.println, so errors should go through e instead.
   */
  fun log(priority: Int, tag: String, msg: String) {
    when (priority) {
      Log.VERBOSE -> v(tag, msg)
      Log.DEBUG -> d(tag, msg)
      Log.INFO -> i(tag, msg)
      Log.WARN -> w(tag, msg)
      else -> Log.println(priority, tag, msg)
    }
  }
}
