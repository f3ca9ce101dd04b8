package com.liulishuo.sprout.utils

import android.net.NetworkInfo
import androidx.lifecycle.LifecycleOwner

/**
 * What the players ask about the network ([NetWatchdog] answers): whether and how the device is
 * connected, and listeners told when that changes, so a video can pause before it starts using
 * mobile data.
 */
interface INetWatchDog {

    fun isNetworkAvailable(): Boolean

    fun isWifi(): Boolean

    fun isMobile(): Boolean

    /** The system's description of the current network, null without one. */
    fun getActiveNetworkInfo(): NetworkInfo?

    /** Adds [listener] for as long as [lifecycleOwner] lives. */
    fun addLifecycleListener(listener: NetChangeListener, lifecycleOwner: LifecycleOwner)

    fun addListener(listener: NetChangeListener)

    fun removeListener(listener: NetChangeListener)

    interface NetChangeListener {
        enum class ConnectState { None, Wifi, Mobile }

        /** The device switched to mobile data. */
        fun onConnected()

        /** The device left mobile data for Wi-Fi. */
        fun onDisconnected()

        /** The device lost its network. */
        fun onNetworkUnavailable()

        /** The device got a network back after having none. */
        fun onConnectStateChanged(state: ConnectState)
    }
}
