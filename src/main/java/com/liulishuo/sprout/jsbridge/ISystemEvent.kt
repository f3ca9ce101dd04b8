/*
 * Declares how to subscribe a callback to system events named by strings.
 */
package com.liulishuo.sprout.jsbridge

interface ISystemEvent {
    interface Callback {
        fun onEvent(event: String)
    }

    fun addListener(callback: Callback)
}
