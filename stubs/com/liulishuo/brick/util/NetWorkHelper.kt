// Stand-in for the maker's "brick" utility library (util.NetWorkHelper): no registry serves it.
// Written from the app's calls: connectivity and network type from ConnectivityManager.
package com.liulishuo.brick.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Connectivity checks for the UMS uploader and the app-info screen, read from
 * ConnectivityManager's active network.
 */
object NetWorkHelper {

    /**
     * The kind of the active network. The app shows the name without its "NET_" prefix.
     */
    enum class NetworkType {
        NET_NONE,
        NET_WIFI,
        NET_ETHERNET,
        NET_2G,
        NET_3G,
        NET_4G,
        NET_5G,
        NET_UNKNOWN
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val info = activeNetworkInfo(context) ?: return false
        @Suppress("DEPRECATION")
        return info.isConnected
    }

    @JvmStatic
    fun getNetworkType(context: Context): NetworkType {
        val info = activeNetworkInfo(context) ?: return NetworkType.NET_NONE
        @Suppress("DEPRECATION")
        if (!info.isConnected) return NetworkType.NET_NONE
        @Suppress("DEPRECATION")
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> NetworkType.NET_WIFI
            ConnectivityManager.TYPE_ETHERNET -> NetworkType.NET_ETHERNET
            ConnectivityManager.TYPE_MOBILE -> mobileType(info.subtype)
            else -> NetworkType.NET_UNKNOWN
        }
    }

    @Suppress("DEPRECATION")
    private fun activeNetworkInfo(context: Context): NetworkInfo? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return null
        return try {
            manager.activeNetworkInfo
        } catch (e: SecurityException) {
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun mobileType(subtype: Int): NetworkType = when (subtype) {
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM -> NetworkType.NET_2G
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA -> NetworkType.NET_3G
        TelephonyManager.NETWORK_TYPE_LTE,
        TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType.NET_4G
        TelephonyManager.NETWORK_TYPE_NR -> NetworkType.NET_5G
        else -> NetworkType.NET_UNKNOWN
    }
}
