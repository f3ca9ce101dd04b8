/*
 * Bridges a Flutter method channel and event channel to native code. A method call goes first
 * through the registered interceptors, then to a handler looked up by method name, which gets the
 * arguments parsed as JSON into its registered type and answers through a callback. Results and
 * errors from either path are posted to the Android main thread before being returned to Flutter,
 * and objects other than strings are serialized to JSON. Events flow the other way through
 * sendEvent and reach Flutter only while a listener is attached. A channel is created in
 * onAttachedToEngine only if its constructor name is non-empty.
 */
package com.liulishuo.sprout.flutter.channels

import android.text.TextUtils
import android.widget.Toast

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.sprout.jsonparse.CommonJsonHelper
import com.liulishuo.sprout.utils.SproutLog

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.android.schedulers.AndroidSchedulers

import java.lang.reflect.Type

class SproutFlutterPlugin(private val methodChannelName: String = "", private val eventChannelName: String = "") : FlutterPlugin, BasicMessageChannel.MessageHandler<Any?>,
        EventChannel.StreamHandler, MethodChannel.MethodCallHandler {

  /**
   * Set in onAttachedToEngine; onMessage reads its context, so it must not run before attachment.
   */
  private lateinit var binding: FlutterPlugin.FlutterPluginBinding
  private var eventChannel: EventChannel? = null
  private var methodChannel: MethodChannel? = null
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Tried in insertion order; each gets the method name, the raw argument string and a result
   * callback.
   */
  private val interceptors = mutableListOf<(String, String, (Either<FlutterChannelError, out Any?>) -> Unit) -> Boolean>()
  /**
   * Keyed by method name; registering the same name again replaces the earlier handler.
   */
  private val handlers = hashMapOf<String, Pair<Type, ((Any?, (Either<FlutterChannelError, Any?>) -> Unit) -> Unit)>>()

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {

    this.binding = binding

    if (!TextUtils.isEmpty(eventChannelName)) {
      eventChannel = EventChannel(binding.binaryMessenger, eventChannelName)
      eventChannel?.setStreamHandler(this)
    }
    if (!TextUtils.isEmpty(methodChannelName)) {
      methodChannel = MethodChannel(binding.binaryMessenger, methodChannelName)
      methodChannel?.setMethodCallHandler(this)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    eventChannel?.setStreamHandler(null)
    eventChannel = null
    methodChannel?.setMethodCallHandler(null)
    methodChannel = null
  }

  override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
    Toast.makeText(binding.applicationContext, message.toString(), Toast.LENGTH_SHORT)
            .show()
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val argsString = call.arguments?.toString() ?: ""
    val name = call.method

    // Handlers may answer from any thread; both branches hop to the main thread before touching
    // result.
    val callbackFlutter: (Either<FlutterChannelError, out Any?>) -> Unit = { either ->
      when (either) {
        is Right -> {
          AndroidSchedulers.mainThread().scheduleDirect {
            if (either.value == null ||
                    either.value!!::class.java.isPrimitive ||
                    either.value!!::class.java == String::class.java) {
              //当做基本类型直接使用
              result.success(either.value)
            } else {
              //当做复杂对象序列化
              result.success(CommonJsonHelper.toJson(either.value))
            }
          }
        }
        is Left -> {
          AndroidSchedulers.mainThread().scheduleDirect {
            result.error(either.value.code, either.value.message, either.value.details)
            SproutLog.w(TAG, "call error $name $argsString ${Exception(either.value.toString())}")
          }
        }
      }
    }

    // An interceptor that returns true has taken over the call.
    interceptors.forEach {
      try {
        val handled = it(name, argsString) { callbackFlutter(it) }
        if (handled) return
      } catch (e: Exception) {
        result.error(FlutterErrorCode.UNKNOWN.code, e.message, null)
        return
      }
    }

    val handler = this.handlers[name] ?: let { result.notImplemented(); return }

    try {
      val clazz = handler.first
      val innerHandler = handler.second

      // Arguments are parsed as JSON from their toString form into the registered type; with no
      // arguments the handler gets a bare Any rather than an instance of that type.
      val request = clazz.let {
        if (argsString.isNotEmpty()) {
          CommonJsonHelper.fromJson<Any>(argsString, it)!!
        } else {
          Any()
        }
      }

      innerHandler(request) { callbackFlutter(it) }

    } catch (e: Exception) {
      e.printStackTrace()
      result.error(FlutterErrorCode.UNKNOWN.code, e.message, null)
    }
  }

  /**
   * 定制一个拦截器，以异常的形式中断请求
   */
  fun addInterceptor(listener: ((String, String, ((Either<FlutterChannelError, Any?>) -> Unit)) -> Boolean)) {
    interceptors.add(listener)
  }

  /**
   * 定制一个处理器。注册的所有处理器执行顺序是随意的。请确定没有副作用。
   * 注册的时候请注意解绑，不然会引起内存泄露
   * */
  fun registerHandler(name: String, clazz: Class<*>, listener: (Any?, (Either<FlutterChannelError, Any?>) -> Unit) -> Unit) {
    this.handlers[name] = Pair(clazz, listener)
  }

  /**
   * 解除指定名字的处理器
   * */
  fun unregisterHandler(name: String) {
    handlers.remove(name)
  }

  private fun intercept(name: String, value: String, handler: (Either<FlutterChannelError, out Any?>) -> Unit) = true


  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    this.eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    this.eventSink = null
  }

  /**
   * Dropped silently when Flutter has no active listener, that is before onListen or after
   * onCancel.
   */
  fun sendEvent(params: Any) {
    eventSink?.success(params)
  }

  fun invokeMethod(methodName: String, params: Any?) {
    methodChannel?.invokeMethod(methodName, params)
  }

  companion object {
    private const val TAG = "FlutterPlugin"
  }

}
