/*
 * Base for Flutter plugins that talk over a single MethodChannel. Attaching to an engine opens a
 * channel under the subclass's channelName and routes its calls to this handler; detaching unhooks
 * the handler and drops the channel. The companion adds the app's font, Bugly, logger and UMS
 * plugins to an engine, passing the font loader to the font plugin.
 */
package com.liulishuo.sprout.flutter

import com.liulishuo.russell.internal.Either
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * flutter Plugin 要写一些公共用的fun：e.g.
 * - registerPlugins
 * - readRawCached
 */
abstract class Bootstrapping : FlutterPlugin, MethodChannel.MethodCallHandler {

    var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        // Set to null so that after detaching, channel?. calls become no-ops until the plugin
        // attaches again.
        channel = null
    }

    companion object {

        fun registerPlugins(
            flutterEngine: FlutterEngine,
            font: ((Either<Throwable, ByteArray>) -> Unit) -> Unit
        ) {
            flutterEngine.plugins.add(FlutterFontPlugin(font)) // 字体
            flutterEngine.plugins.add(FlutterBuglyReportPlugin()) // Bugly
            flutterEngine.plugins.add(FlutterLoggerPlugin()) // 日志
            flutterEngine.plugins.add(FlutterUmsPlugin()) // 埋点
        }
    }
    /**
     * Read in onAttachedToEngine, so an overriding value must already be available when the plugin
     * is attached.
     */
    abstract val channelName: String
}
