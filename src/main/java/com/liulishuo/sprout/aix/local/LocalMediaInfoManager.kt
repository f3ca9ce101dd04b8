package com.liulishuo.sprout.aix.local

import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.sprout.utils.SproutLog

/**
 * Tells the info listener which player ([name]) the game has bound to which frame token; unbinding
 * drops the listener. Local and live lessons both use it: the binding needs no room.
 */
class LocalMediaInfoManager : IMediaInfoManager {
    companion object {
        private const val TAG = "LocalMediaInfoManager"
    }

    private var infoListener: ((name: String, token: String) -> Unit)? = null

    override fun bind(name: String, token: String) {
        SproutLog.d(TAG, "bind $name $token")
        infoListener?.invoke(name, token)
    }

    override fun setInfoListener(listener: (name: String, token: String) -> Unit) {
        infoListener = listener
    }

    override fun unBind() {
        infoListener = null
    }
}
