/*
 * Lets Flutter change the status bar state and screen orientation of the current activity over the
 * "state_bar_status_manager" method channel. Each call re-reads the activity from FlutterBoost
 * before acting and replies with an empty string.
 */
package com.liulishuo.sprout.flutter.channels

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo

import com.idlefish.flutterboost.FlutterBoost
import com.liulishuo.sprout.utils.StatusBarManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StateBarPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  companion object {
    private const val CHANGE_STATE_METHOD = "Method_ChangeState"
    private const val CHANGE_ORIENTATION_METHOD = "Method_ChangeOrientation"
  }

  private var activity: Activity? = null
  private var channel: MethodChannel? = null

  private val stateBarManager by lazy {
    StatusBarManager()
  }

  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    // Re-read on each call so the change hits whichever page is in front; a null activity makes
    // orientation changes do nothing.
    activity = FlutterBoost.instance().currentActivity()
    when (call.method) {
      // The argument string must equal a BarState constant name; otherwise valueOf throws and no
      // reply is sent.
      CHANGE_STATE_METHOD -> stateBarManager.withActivity(activity)
        .setBarState(StatusBarManager.BarState.valueOf(call.arguments.toString()))
      CHANGE_ORIENTATION_METHOD -> changeOrientation(call.arguments.toString())
    }
    // Unknown method names also receive success rather than notImplemented.
    result.success("")
  }

  @SuppressLint("SourceLockedOrientationActivity")
  private fun changeOrientation(direction: String) {
    // Flutter's landscapeLeft maps to reverse landscape and landscapeRight to landscape; any other
    // string resets to unspecified.
    when (direction) {
      "portraitUp" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      "portraitDown" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
      "landscapeLeft" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
      "landscapeRight" -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      else -> activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "state_bar_status_manager")
    channel?.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
  }
}
