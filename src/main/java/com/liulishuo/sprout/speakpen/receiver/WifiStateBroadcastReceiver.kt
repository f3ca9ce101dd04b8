/*
 * Turns Wi-Fi state broadcasts into a boolean callback for one listener that can be set and
 * cleared; unlike the Bluetooth receiver, every state other than enabled is reported as false.
 */
package com.liulishuo.sprout.speakpen.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import com.liulishuo.sprout.utils.SproutLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class WifiStateBroadcastReceiver : BroadcastReceiver() {
    private var wifiListener: WifiStateChangeListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        SproutLog.d("WifiStateBroadcastReceiver", "action:${intent?.action}")
        if (intent?.action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
            // A missing extra reads as WIFI_STATE_UNKNOWN and, like ENABLING and DISABLING,
            // reports false; for example an ENABLING broadcast calls onWifiStateChanged(false)
            // before the later ENABLED one calls it with true.
            when (intent.getIntExtra(
                WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN
            )) {
                WifiManager.WIFI_STATE_ENABLED -> {
                    wifiListener?.onWifiStateChanged(true)
                }
                else -> {
                    wifiListener?.onWifiStateChanged(false)
                }
            }
        }
    }

    fun setWifiListener(listener: WifiStateChangeListener) {
        wifiListener = listener
    }

    /**
     * After this, broadcasts are only logged until a new listener is set.
     */
    fun clearWifiListener() {
        wifiListener = null
    }
}
