package com.liulishuo.lingococos2dx.jsbridge

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Entry point for script calls. A host (the WebView's JavaScript interface, or the game engine)
 * passes the tag its bridges were attached under, the method name, the JSON parameters and the id
 * of the script function that takes the answer. The call goes to the most recently attached
 * bridge of that tag that has a [JsMethod] of that name; an unknown name is answered with
 * [Error.METHOD_NOT_FOUND].
 */
object JsBridgeDispatcher {
    private const val TAG = "JsBridgeDispatcher"

    private val bridges = ConcurrentHashMap<String, CopyOnWriteArrayList<BaseJsBridge>>()

    @JvmStatic
    fun dispatch(tag: String?, method: String?, params: String?, callback: String?) {
        val attached = bridges[tag.orEmpty()].orEmpty()
        val bridge = attached.lastOrNull { method != null && it.hasMethod(method) }
        if (bridge == null) {
            Log.w(TAG, "no bridge method $method under $tag")
            // Any bridge of the tag knows how to answer the page.
            attached.lastOrNull()?.newCallback(callback)
                ?.fail(Error.create(Error.METHOD_NOT_FOUND, "method not found: $method", null))
            return
        }
        bridge.dispatch(method!!, params, callback)
    }

    /** Runs the call on this thread and returns its answer as JSON. */
    @JvmStatic
    fun syncDispatch(tag: String?, method: String?, params: String?): String {
        val attached = bridges[tag.orEmpty()].orEmpty()
        val bridge = attached.lastOrNull { method != null && it.hasMethod(method) }
            ?: return (attached.lastOrNull() ?: fallback).toJson(
                Error.create(Error.METHOD_NOT_FOUND, "method not found: $method", null)
            )
        return bridge.syncDispatch(method!!, params)
    }

    internal fun register(tag: String, bridge: BaseJsBridge) {
        bridges.getOrPut(tag) { CopyOnWriteArrayList() }.add(bridge)
    }

    internal fun unregister(tag: String, bridge: BaseJsBridge) {
        bridges[tag]?.remove(bridge)
    }

    /** Converts answers when nothing is attached under the tag. */
    private val fallback = BaseJsBridge(null)
}
