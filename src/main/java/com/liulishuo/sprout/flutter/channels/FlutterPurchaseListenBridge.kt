/*
 * Forwards successful payments to Flutter: a PayEvent listener registered on attach sends status
 * true and the order id as JSON over an event channel. The same runnable is posted at once and
 * again after two and five seconds, so a Dart listener that subscribes shortly after payment still
 * gets it. Detaching removes the listener and pending posts.
 */
package com.liulishuo.sprout.flutter.channels

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.liulishuo.sprout.instrument.PayEvent
import com.liulishuo.sprout.utils.SproutLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

class FlutterPurchaseListenBridge : FlutterPlugin, EventChannel.StreamHandler {

  companion object {
    private const val TAG = "FlutterPurchaseListenBridge"
    private const val PURCHASE_EVENT_CHANNEL = "com.liulishuo.sprout.purchase_handler_event"

  }

  private var unsubscriber: (() -> Unit)? = null
  private var eventSink: EventChannel.EventSink? = null
  private var eventChannel: EventChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    eventChannel = EventChannel(binding.binaryMessenger, PURCHASE_EVENT_CHANNEL)
    eventChannel?.setStreamHandler(this)
    // The returned function unsubscribes and is kept for onDetachedFromEngine.
    unsubscriber = PayEvent.addListener { orderId ->
      SproutLog.d(TAG, "pay success")
      val time = System.currentTimeMillis()
      with(mHandler) {
        val r = lambda@ {
          SproutLog.d(TAG, "notify interval: ${System.currentTimeMillis() - time}")
          // The sink is read when the runnable runs, not when posted; Flutter may get up to three
          // events per order.
          if (eventSink == null) return@lambda
          eventSink?.success(JsonObject().also {
            it.addProperty("status", true)
            it.addProperty("orderId", orderId)
          }.toString())
        }
        post(r)
        postDelayed(r, 2000L)
        postDelayed(r, 5000L)
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    eventChannel?.setStreamHandler(null)
    eventChannel = null
    unsubscriber?.invoke()
    unsubscriber = null
    mHandler.removeCallbacksAndMessages(null)
  }

  /**
   * Initialized at construction, before onAttachedToEngine, so the listener can post to it.
   */
  private val mHandler = Handler(Looper.getMainLooper())

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    mHandler.removeCallbacksAndMessages(null)
  }
}
