/*
 * Supplies an OkHttp EventListener.Factory that gives each call either a WebSocket listener or an
 * HTTP listener, plus pass-throughs for the tag and for resetting the HTTP listeners.
 */
package com.liulishuo.thanossdk.network

import okhttp3.Call
import okhttp3.EventListener

//WSEventListener 和 HttpEventListener 都继承自 EventListener
//包含了netwrok日志代码逻辑
internal class ThanosEventListener {

  companion object {

    private var TAG = "ThanosEventListener"

    fun getTag(): String {
      return this.TAG
    }

    fun resetListeners() {
      return HttpEventListener.resetListeners()
    }

    fun getFactory(): EventListener.Factory {
      return object : EventListener.Factory {
        override fun create(call: Call?): EventListener {
          val isCallWebSocket = call?.request()?.let {
            // Both headers must match exactly, case included; a null call or request falls back to
            // the HTTP listener.
            it.header("Upgrade") == "websocket" && it.header("Connection") == "Upgrade"
          } ?: false
          return when (isCallWebSocket) {
            true -> WSEventListener.createListener(call)
            false -> HttpEventListener.createEventListener(call)
          }
        }
      }
    }
  }
}
