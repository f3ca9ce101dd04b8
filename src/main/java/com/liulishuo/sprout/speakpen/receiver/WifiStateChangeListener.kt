/*
 * Wi-Fi callback: true only when enabled, false for any other state.
 */
package com.liulishuo.sprout.speakpen.receiver

interface WifiStateChangeListener {
    fun onWifiStateChanged(enable: Boolean)
}
