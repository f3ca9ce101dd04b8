// Stand-in for the Flutter engine's plugin registry: the Flutter engine is not served by any
// registry. Written from the app's callers (plugins.add, has, get).
package io.flutter.embedding.engine.plugins

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

/**
 * The plugins of one [FlutterEngine], at most one per class. Adding a plugin attaches it to the
 * engine's messenger through [FlutterPlugin.onAttachedToEngine].
 */
class PluginRegistry(
    private val engine: FlutterEngine,
    private val applicationContext: Context
) {
    private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()

    private val binding: FlutterPlugin.FlutterPluginBinding
        get() = FlutterPlugin.FlutterPluginBinding(applicationContext, engine, engine.dartExecutor)

    /** Adds and attaches [plugin]; a second plugin of the same class is ignored. */
    fun add(plugin: FlutterPlugin) {
        synchronized(plugins) {
            if (plugins.containsKey(plugin.javaClass)) {
                Log.w(TAG, "Plugin ${plugin.javaClass.name} is already added to this engine")
                return
            }
            plugins[plugin.javaClass] = plugin
        }
        plugin.onAttachedToEngine(binding)
    }

    fun has(pluginClass: Class<out FlutterPlugin>): Boolean =
        synchronized(plugins) { plugins.containsKey(pluginClass) }

    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin? =
        synchronized(plugins) { plugins[pluginClass] }

    /** Detaches and removes the plugin of [pluginClass], if any. */
    fun remove(pluginClass: Class<out FlutterPlugin>) {
        val plugin = synchronized(plugins) { plugins.remove(pluginClass) } ?: return
        plugin.onDetachedFromEngine(binding)
    }

    /** Detaches and removes every plugin, last added first. */
    fun removeAll() {
        val all = synchronized(plugins) { plugins.keys.toList() }
        all.asReversed().forEach { remove(it) }
    }

    private companion object {
        const val TAG = "PluginRegistry"
    }
}
