package com.liulishuo.sprout.aix.local

import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.sprout.utils.SproutLog

/**
 * Keeps which player ([name]) the game has bound to which frame token in a local lesson, and tells
 * the info listener of each binding. Unbinding forgets all bindings.
 */
class LocalMediaInfoManager : IMediaInfoManager {
    companion object {
        private const val TAG = "LocalMediaInfoManager"
    }

    private val bindings = LinkedHashMap<String, String>()
    private var infoListener: ((name: String, token: String) -> Unit)? = null

    override fun bind(name: String, token: String) {
        SproutLog.d(TAG, "bind $name $token")
        synchronized(bindings) { bindings[name] = token }
        infoListener?.invoke(name, token)
    }

    override fun setInfoListener(listener: (name: String, token: String) -> Unit) {
        infoListener = listener
    }

    override fun unBind() {
        synchronized(bindings) { bindings.clear() }
        infoListener = null
    }
}
