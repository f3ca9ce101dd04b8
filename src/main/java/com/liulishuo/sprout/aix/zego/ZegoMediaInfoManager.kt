package com.liulishuo.sprout.aix.zego

import com.liulishuo.lingococos2dx.aix.bridge.IMediaInfoManager
import com.liulishuo.sprout.utils.SproutLog
import com.zego.zegoliveroom.ZegoLiveRoom

/**
 * Keeps which player ([name]) the game has bound to which frame token in a live AIX lesson and
 * tells the info listener of each binding; unbinding forgets them all.
 */
class ZegoMediaInfoManager(private val liveRoom: ZegoLiveRoom) : IMediaInfoManager {
    companion object {
        private const val TAG = "ZegoMediaInfoManager"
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
