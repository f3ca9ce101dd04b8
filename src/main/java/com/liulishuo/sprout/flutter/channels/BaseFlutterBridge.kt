package com.liulishuo.sprout.flutter.channels

import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right
import com.liulishuo.sprout.utils.SproutLog
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Base of the app's Flutter bridges. A bridge names its channels with [FlutterBridge] (a method
 * channel `name`, an event channel `eventName`) and answers methods marked [FlutterMethod].
 * [attach] opens the channels on the engine's Dart messenger through a [SproutFlutterPlugin]
 * (which parses the JSON arguments, posts replies to the main thread and answers unknown
 * methods with notImplemented) and registers every marked method there.
 *
 * A marked method takes at most one argument object (parsed from the call's JSON) and
 * optionally a [FlutterMethodCallback] last; without a callback its return value is the reply.
 */
abstract class BaseFlutterBridge {

    /** The plugin behind this bridge's channels; null until [attach] and after [dispose]. */
    protected var sproutPlugin: SproutFlutterPlugin? = null
        private set

    protected var flutterEngine: FlutterEngine? = null
        private set

    private var binding: FlutterPlugin.FlutterPluginBinding? = null

    fun attach(engine: FlutterEngine) {
        val annotation = javaClass.getAnnotation(FlutterBridge::class.java)
        val plugin = SproutFlutterPlugin(annotation?.name ?: "", annotation?.eventName ?: "")
        val pluginBinding = bindingOf(engine)
        plugin.onAttachedToEngine(pluginBinding)
        binding = pluginBinding
        flutterEngine = engine
        sproutPlugin = plugin
        registerMethods(plugin)
        onAttach()
    }

    /** Called once the channels are open; bridges set up what their methods need here. */
    open fun onAttach() {}

    /** Closes the channels; a disposed bridge answers nothing until attached again. */
    open fun dispose() {
        val pluginBinding = binding
        if (pluginBinding != null) {
            sproutPlugin?.onDetachedFromEngine(pluginBinding)
        }
        binding = null
        sproutPlugin = null
        flutterEngine = null
    }

    /**
     * Lets [interceptor] see each call (method name, arguments as text, reply) before the marked
     * methods; returning true means it has taken the call.
     */
    fun addInterceptor(interceptor: (String, String?, (Either<FlutterChannelError, Any>) -> Unit) -> Boolean) {
        val plugin = sproutPlugin ?: return
        plugin.addInterceptor { name, args, reply ->
            interceptor(name, args) { either -> reply(either) }
        }
    }

    /** Sends [value] on the event channel; dropped while Dart does not listen. */
    fun sendEvent(value: Any) {
        sproutPlugin?.sendEvent(value)
    }

    /** Calls the Dart side's method [method] on this bridge's method channel. */
    fun invokeMethod(method: String, arguments: Any? = null) {
        sproutPlugin?.invokeMethod(method, arguments)
    }

    private fun registerMethods(plugin: SproutFlutterPlugin) {
        for (method in javaClass.methods) {
            val name = method.getAnnotation(FlutterMethod::class.java)?.name ?: continue
            val types = method.parameterTypes
            val callbackIndex = types.indexOfFirst { it == FlutterMethodCallback::class.java }
            val argumentType = types.withIndex().firstOrNull { it.index != callbackIndex }?.value
            plugin.registerHandler(name, argumentType ?: Any::class.java) { argument, reply ->
                call(method, argumentType != null, callbackIndex, argument, reply)
            }
        }
    }

    private fun call(
        method: Method,
        takesArgument: Boolean,
        callbackIndex: Int,
        argument: Any?,
        reply: (Either<FlutterChannelError, Any?>) -> Unit
    ) {
        val callback = object : FlutterMethodCallback {
            override fun onSuccess(result: Any?) = reply(Right(result))

            override fun onError(error: FlutterChannelError) = reply(Left(error))
        }
        val args = arrayOfNulls<Any>(method.parameterTypes.size)
        if (callbackIndex >= 0) args[callbackIndex] = callback
        if (takesArgument) args[if (callbackIndex == 0) 1 else 0] = argument
        try {
            val result = method.invoke(this, *args)
            if (callbackIndex < 0) {
                reply(Right(if (method.returnType == Void.TYPE) null else result))
            }
        } catch (e: InvocationTargetException) {
            val cause = e.targetException
            SproutLog.e(TAG, "${method.name} failed", cause)
            reply(Left(FlutterChannelError(FlutterErrorCode.UNKNOWN.code, cause.message ?: "", cause.toString())))
        }
    }

    /** Takes the engine's plugin binding (its application context and messenger) for a moment. */
    private class BindingProbe : FlutterPlugin {
        var binding: FlutterPlugin.FlutterPluginBinding? = null

        override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
            this.binding = binding
        }

        override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
    }

    companion object {
        private const val TAG = "BaseFlutterBridge"

        private fun bindingOf(engine: FlutterEngine): FlutterPlugin.FlutterPluginBinding = synchronized(BindingProbe::class.java) {
            val probe = BindingProbe()
            engine.plugins.add(probe)
            engine.plugins.remove(BindingProbe::class.java)
            probe.binding ?: throw IllegalStateException("the engine gave no plugin binding")
        }
    }
}
